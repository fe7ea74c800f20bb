/*
 * Drives the game's login, account switch and bind calls end to end under Robolectric. Each test
 * calls FNLoginManager, takes the LoginActivity intent that the game activity started and builds
 * that screen, then taps its Facebook button. It then checks what reached the game's
 * FNLoginNotifier, the shared preferences and the backend's request log. setUp starts the backend
 * and then launches MainActivity, and tearDown clears the shared state through TestSupport.reset.
 * Where a test caches a token, cacheToken runs before the FNLoginManager call, so the later
 * Facebook tap finds it.
 */
package com.fensatec.liboversea.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.fensatec.TestSupport;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.liboversea.R;
import com.fensatec.liboversea.facebook.FacebookManager;
import com.fensatec.liboversea.facebook.FbActivity;
import com.fensatec.liboversea.facebook.bean.FbFriend;
import com.fensatec.liboversea.login.dialog.ProtocolDialog;
import com.fensatec.liboversea.login.view.BaseFragment;
import com.fensatec.login.FNLoginManager;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.notifier.FNLoginUserinfo;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;
import com.solvonex.spinaspell.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.backend.StandInBackend;

/** The game's login calls through FNEntrance, LoginActivity, the Facebook channel and the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Context for SharedPreUtil, so the test writes and reads the same keys the login code is
     * checked against.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Each notifier callback appends one entry. Tests compare the whole list, so an extra or
     * repeated callback makes them fail.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * onSuccess records the uid and LoginType. onFailed records only the type, so failure messages
     * are never compared.
     */
    private final FNLoginNotifier game = new FNLoginNotifier() {
        @Override public void onSuccess(FNLoginUserinfo u) { results.add("success " + u.FnUid + " " + u.LoginType); }
        @Override public void onCancel() { results.add("cancel"); }
        @Override public void onFailed(String type, String msg) { results.add("failed " + type); }
    };
    private StandInBackend backend;
    private MainActivity main;

    @Before
    public void setUp() {
        // The backend starts before MainActivity is launched, so the requests the launch makes
        // have a server to answer them.
        backend = TestSupport.startBackend();
        main = TestSupport.launchMain();
    }

    @After
    public void tearDown() {
        // Puts shared SDK and preference state back, so static singletons do not carry one test's
        // login into the next.
        TestSupport.reset();
    }

    /** The screen the game's call opened (asserting the route), built up. */
    private LoginActivity opened(String router) {
        // getNextStartedActivity pops the oldest started intent. So opened takes exactly one
        // intent per game call, and it must run before fbActivityStarts drains the rest.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // The "router" extra names the route: "third" for Login, "switch" for SwitchAccount and
        // "bind" for Bind.
        assertEquals(router, intent.getStringExtra("router"));
        // setup() runs create, start and resume, so the screen's views exist when the caller looks
        // them up.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** Taps the Facebook button, with the 2 s double-tap guard's window (static) behind it. */
    private Button tapFacebook(LoginActivity screen) throws Exception {
        // lastClickTime is static on BaseFragment, so a tap in an earlier test could fall inside
        // the 2 s guard. Setting it to 0 through reflection (null receiver, since the field is
        // static) lets this first tap pass.
        Field lastClick = BaseFragment.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, 0L);
        // The button is found by view tag 6, the same number the tests expect as LoginType and as
        // the report channel.
        Button facebook = screen.getWindow().getDecorView().findViewWithTag(6);
        // Checking the label makes a different view under tag 6 fail here, not later at the click.
        assertEquals(screen.getString(R.string.fn_overseas_login_facebook), facebook.getText().toString());
        facebook.performClick();
        return facebook;
    }

    /**
     * expires is read as epoch milliseconds. Tests pass now + 3_600_000 (one hour ahead) for a
     * usable token and 1000 for one long past.
     */
    private void cacheToken(long expires) {
        SharedPreUtil.putString(app, "facebook_token", "token-1");
        SharedPreUtil.putString(app, "facebook_id", "fb-1");
        SharedPreUtil.putString(app, "facebook_expires", String.valueOf(expires));
    }

    /** How many FbActivity starts the game activity has seen (drains its started intents). */
    private int fbActivityStarts() {
        // Drains every intent the game activity has started so far and counts those aimed at
        // FbActivity. Intents without a component are skipped.
        int starts = 0;
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            starts += i.getComponent() != null && i.getComponent().getClassName().equals(FbActivity.class.getName()) ? 1 : 0;
        }
        return starts;
    }

    /** How many requests reached the stand-in on this path holding all these fields. */
    private long requests(String path, String... fields) {
        // Matches path + "?" as a prefix, so "/login" does not also count "/loginX" or a bare
        // path. Every field must appear as a substring, e.g. requests("/report/step",
        // "step=21&channel=6") counts "/report/step?step=21&channel=6&...".
        return backend.requests().stream().filter(r -> r.startsWith(path + "?")
                && Arrays.stream(fields).allMatch(r::contains)).count();
    }

    @Test
    public void loginShowsFacebookAndAgreementLinksAndBackCancels() {
        FNLoginManager.Login(game);
        LoginActivity screen = opened("third");
        // The Facebook button is there without any cached token.
        assertTrue(screen.getWindow().getDecorView().findViewWithTag(6) instanceof Button);

        TextView agreement = screen.findViewById(R.id.login_agreement_text);
        Spanned text = (Spanned) agreement.getText();
        // Exactly two clickable spans are expected. keys is ordered to match them: the first opens
        // the user agreement URL, the second the privacy URL.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        String[] keys = {"FN_USER_AGREEMENT_URL", "FN_PRIVACY_URL"};
        for (int i = 0; i < 2; i++) {
            links[i].onClick(agreement);
            // Each dialog is dismissed before the next click, so getLatestDialog returns the one
            // this click opened.
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof ProtocolDialog);
            WebView page = dialog.findViewById(R.id.protocol_web_view);
            // The loaded URL must equal the manifest meta-data value under the matching key.
            assertEquals(FNUtils.getApplicationMetaData(keys[i]), shadowOf(page).getLastLoadedUrl());
            dialog.dismiss();
        }

        // Back on the login screen reports one cancel to the game and finishes the screen.
        screen.onBackPressed();
        assertEquals(List.of("cancel"), results);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cachedTokenLogsInOnTheBackend() throws Exception {
        // The token is still valid for an hour, so the tap logs in on the backend without asking
        // Facebook.
        cacheToken(System.currentTimeMillis() + 3_600_000);
        FNLoginManager.Login(game);
        LoginActivity screen = opened("third");
        tapFacebook(screen);
        // The login answer arrives off the main thread, so the test waits for the callback, not
        // for the request.
        TestSupport.waitFor(() -> !results.isEmpty());

        // uidOf gives the uid the backend assigned to Facebook id "fb-1"; success must carry that
        // uid and LoginType 6.
        String uid = backend.uidOf("fb-1");
        assertEquals(List.of("success " + uid + " 6"), results);
        assertEquals(uid, FNUserinfo.getInstance().FnUid);
        // The same uid is held in FNUserinfo and persisted under "fnUid".
        assertEquals(uid, SharedPreUtil.getString(app, "fnUid", ""));
        // Exactly one /login request carried the cached token as auth_code and the cached id as
        // fbid.
        assertEquals(1, requests("/login", "auth_code=token-1", "fbid=fb-1"));
        // The step report can arrive after the success callback, so it gets its own wait.
        TestSupport.waitFor(() -> requests("/report/step", "step=21&channel=6") == 1);
        assertTrue(screen.isFinishing());
        // No FbActivity start proves the cached token alone was used.
        assertEquals(0, fbActivityStarts());
    }

    @Test
    public void expiredTokenIsClearedAndFacebookAuthorisesUntilCancel() throws Exception {
        // An expiry of 1000 ms is already past. The tap removes the token and expiry keys and
        // falls back to Facebook authorisation.
        cacheToken(1000);
        FNLoginManager.Login(game);
        tapFacebook(opened("third"));
        assertFalse(SharedPreUtil.containsKey(app, "facebook_token"));
        assertFalse(SharedPreUtil.containsKey(app, "facebook_expires"));

        Intent auth = shadowOf(main).getNextStartedActivity();
        assertEquals(FbActivity.class.getName(), auth.getComponent().getClassName());
        FbActivity fb = Robolectric.buildActivity(FbActivity.class, auth).setup().get();
        // Facebook's own login screen cannot reach Facebook here: it comes back cancelled.
        Intent facebook = shadowOf(fb).getNextStartedActivityForResult().intent;
        // RESULT_CANCELED reaches FbActivity's result handling, which finishes it and reports one
        // cancel to the game.
        shadowOf(fb).receiveResult(facebook, Activity.RESULT_CANCELED, null);
        assertTrue(fb.isFinishing());
        assertEquals(List.of("cancel"), results);
        // The cancel path reports step 23, where a successful login reported step 21.
        TestSupport.waitFor(() -> requests("/report/step", "step=23&channel=6") == 1);
    }

    @Test
    public void switchClearsTheCacheAndBindBindsOnTheBackend() throws Exception {
        // Even with a valid cached token, switching clears it and opens FbActivity instead of
        // logging in.
        cacheToken(System.currentTimeMillis() + 3_600_000);
        FNLoginManager.SwitchAccount(game);
        Button facebook = tapFacebook(opened("switch"));
        // The 10 ms pause only makes the second click's time differ from the first while staying
        // inside the 2 s window.
        Thread.sleep(10);
        facebook.performClick(); // within 2 s of the first: dropped
        assertFalse(SharedPreUtil.containsKey(app, "facebook_token"));
        // One FbActivity start shows that the guarded second click started nothing.
        assertEquals(1, fbActivityStarts());

        // The switch removed the token, so it is cached again for the bind.
        cacheToken(System.currentTimeMillis() + 3_600_000);
        FNLoginManager.Bind(true, game);
        LoginActivity screen = opened("bind");
        // Bind(true, ...) marks the screen with state "beforeLogin".
        assertEquals("beforeLogin", screen.getIntent().getStringExtra("state"));
        tapFacebook(screen);
        TestSupport.waitFor(() -> !results.isEmpty());
        assertTrue(results.get(0).startsWith("success"));
        // Binding sends the token as "code" to /bind and makes no /login request; afterwards the
        // backend knows a uid for "fb-1".
        assertEquals(1, requests("/bind", "code=token-1", "fbid=fb-1"));
        assertEquals(0, requests("/login"));
        assertTrue(backend.uidOf("fb-1") != null);
    }

    @Test
    public void friendsGraphErrorReachesTheCallback() {
        List<String> errors = new ArrayList<>();
        // The friends call runs straight on FacebookManager. The test expects the graph answer to
        // hold no friend array, which the manager reports as code -1 with that message.
        FacebookManager.getInstance().getFacebookFriends(main, new FacebookManager.FbFriendCallback() {
            @Override public void onSuccess(List<FbFriend> friends) { errors.add("success " + friends); }
            @Override public void onError(int code, String msg) { errors.add(code + " " + msg); }
        });
        TestSupport.waitFor(() -> !errors.isEmpty());
        assertEquals("-1 getFacebookFriends onCompleted >> jsonArray is null", errors.get(0));
    }
}
