/*
 * Exercises the MainActivity methods the game calls: deep links, Messenger sharing, consent
 * status, language, device id, installed-app checks, text sharing and notification settings.
 * Answers to the game are read from UnityPlayer.messages() in the order sent. Started intents are
 * read from Robolectric's ShadowActivity. Each test launches its own activity, and tearDown resets
 * the shared state.
 */
package com.solvonex.spinaspell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;

import androidx.test.platform.app.InstrumentationRegistry;

import com.fensatec.FNContext;
import com.fensatec.TestSupport;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every Messenger share answer starts with this prefix; the part after it is the install
     * state, the installed version or the share result.
     */
    private static final String SHARE = "_FacebookMessengerMessageReceiver|OnShareResult|";

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void deepLinkFromViewIntentPopsOnce() {
        MainActivity activity = TestSupport.launchMain();
        // Before any link arrives, PopDeepLink gives null.
        assertNull(activity.PopDeepLink());

        String link = "spinaspell://open?x=1";
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The link arrives as a new VIEW intent and is taken on the following resume.
        instrumentation.callActivityOnNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        instrumentation.callActivityOnResume(activity);

        assertEquals(link, activity.PopDeepLink());
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        // A pause and resume do not deliver the link again; the second pop gives "" where the
        // first call gave null.
        assertEquals("", activity.PopDeepLink());
        // handed on to the SDK, which keeps the link's query
        assertEquals("x=1", FNContext.getInstance().getDeeplinkQuery());
    }

    @Test
    public void messengerShareReportsInstallStateAndResult() {
        MainActivity activity = TestSupport.launchMain();
        // Messenger is not installed yet, so the first call only reports "uninstalled".
        activity.ShareToMessengerNative("hi", "", "https://site", "100");

        // Installing a package with version "99.0.1" lets the next calls see Messenger.
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.facebook.orca";
        messenger.versionName = "99.0.1";
        messenger.applicationInfo = new ApplicationInfo();
        messenger.applicationInfo.packageName = messenger.packageName;
        shadowOf(activity.getPackageManager()).installPackage(messenger);
        // With Messenger installed, the call with "100" reports the installed version, while the
        // one with "99" below starts the share. So the fourth argument decides which happens.
        activity.ShareToMessengerNative("hi", "", "https://site", "100");

        ShadowActivity shadow = shadowOf(activity);
        activity.ShareToMessengerNative("hi", "", "https://site", "99");
        ShadowActivity.IntentForResult share = shadow.getNextStartedActivityForResult();
        assertEquals("com.facebook.orca", share.intent.getPackage());
        // The message and link are joined by a newline; the empty second argument adds nothing.
        assertEquals("hi\nhttps://site", share.intent.getStringExtra(Intent.EXTRA_TEXT));
        // RESULT_OK comes back to the game as "true", and RESULT_CANCELED below as "false".
        shadow.receiveResult(share.intent, Activity.RESULT_OK, null);

        // An empty fourth argument also starts the share.
        activity.ShareToMessengerNative("hi", "", "https://site", "");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        assertEquals(Arrays.asList(SHARE + "uninstalled", SHARE + "99.0.1", SHARE + "true", SHARE + "false"),
                UnityPlayer.messages());
    }

    @Test
    public void consentStatusReachesGame() {
        MainActivity activity = TestSupport.launchMain();
        activity.checkConsentStatus();
        // The consent answer arrives asynchronously, so the test waits for the first message.
        TestSupport.waitFor(() -> !UnityPlayer.messages().isEmpty());
        assertEquals(Arrays.asList("GameManager|CMPConsentStatus|{\"consentStatus\":1,\"isConsentFormAvailable\":0}"),
                UnityPlayer.messages());
    }

    @Test
    public void deviceAndShareCallsAnswerTheGame() {
        MainActivity activity = TestSupport.launchMain();
        // "en" comes from the default locale of the test's configuration.
        assertEquals("en", activity.GetLanguageByResourcesConfig());
        String id = MainActivity.getUniquePsuedoID();
        // Parsing and printing the id again must give the same text, so it has to be a UUID in
        // canonical form.
        assertEquals(id, UUID.fromString(id).toString());

        // An app is reported installed only once the package manager knows its package.
        assertFalse(activity.isAppInstalled("com.example.words"));
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.words";
        shadowOf(activity.getPackageManager()).installPackage(other);
        assertTrue(activity.isAppInstalled("com.example.words"));

        ShadowActivity shadow = shadowOf(activity);
        activity.shareText("https://site/page");
        // The text is wrapped in a chooser, and the inner intent carries it as EXTRA_TEXT.
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://site/page", send.getStringExtra(Intent.EXTRA_TEXT));

        // Notifications start enabled. Turning them off through the shadow NotificationManager
        // must flip the answer.
        assertTrue(activity.isNotificationEnabled());
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationsEnabled(false);
        assertFalse(activity.isNotificationEnabled());
        activity.gotoSystemSettingOfNotification();
        Intent settings = shadow.getNextStartedActivity();
        // The settings intent opens this app's notification page by package name.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
