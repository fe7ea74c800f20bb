package com.fensatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.android.billingclient.api.StandInStore;
import com.fensatec.purchase.FNPFeature;
import com.solvonex.spinaspell.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.backend.StandInBackend;

/** Shared by every test: the stand-in backend, waiting on the main looper, the game activity. */
public final class TestSupport {
    private static StandInBackend backend;

    private TestSupport() {}

    /** Starts the stand-in backend on a free port and points the app's addresses at it. */
    public static StandInBackend startBackend() {
        backend = StandInBackend.start(0);
        String prefix = backend.prefix();
        Context app = RuntimeEnvironment.getApplication();
        Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString("FN_CGI_PREFIX", prefix);
        metaData.putString("FN_PRIVACY_URL", prefix + "/privacy");
        metaData.putString("FN_USER_AGREEMENT_URL", prefix + "/agreement");
        metaData.putString("REPORT_APP_START_URL", prefix + "/report");
        try {
            // The app reads meta-data through the package manager: check the edit is what it sees.
            assertEquals(prefix, app.getPackageManager().getApplicationInfo(app.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("FN_CGI_PREFIX"));
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        return backend;
    }

    /** Idles the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * MainActivity built from the app's launcher intent and taken through setup(), with the backend
     * up. First the host's part of a start, which Robolectric leaves out: the device gets an
     * ANDROID_ID, and the content providers of the manifest are created.
     */
    public static MainActivity launchMain() {
        if (backend == null) {
            startBackend();
        }
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d1c0e7a9b3f2468");
        try {
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS).providers) {
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class),
                        provider.authority);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity in the manifest", launcher);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** For @After: stops the backend and clears what outlives a test in static state. */
    public static void reset() {
        if (backend != null) {
            backend.stop();
            backend = null;
        }
        FNContext.destroyInstance();
        // The pay feature answered by this test's backend must not reach the next test.
        FNPFeature.getInstance().setEnabled(false, null);
        UnityPlayer.clearMessages();
        StandInStore.reset();
    }
}
