/*
 * Drives LinkHelp's two entry points against the backend started for each test: a uid deep link
 * that opens a direct page after login, and openLink shown in app or in a browser. started() idles
 * the main looper and empties Robolectric's queue of started activities, so each call returns just
 * the intents since the previous one. views() keeps only ACTION_VIEW data strings, and login()
 * sets the uid and role that the URLs carry.
 */
package com.fensatec.help;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.fensatec.FNContext;
import com.fensatec.TestSupport;
import com.fensatec.callback.IFNCallback;
import com.fensatec.link.LinkActivity;
import com.fensatec.user.FNRoleinfo;
import com.fensatec.user.FNUserinfo;
import com.solvonex.spinaspell.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LinkHelpTest {
    private String prefix;
    /**
     * Each callback is recorded as text, "ok:" plus the value, "code:message" or "cancel", so a
     * whole sequence can be compared as one list.
     */
    private final List<String> results = new ArrayList<>();
    private final IFNCallback<Boolean> cb = new IFNCallback<Boolean>() {
        @Override public void onSuccess(Boolean b) { results.add("ok:" + b); }
        @Override public void onError(int code, String msg) { results.add(code + ":" + msg); }
        @Override public void onCancel() { results.add("cancel"); }
    };

    @Before public void setUp() { prefix = TestSupport.startBackend().prefix(); }

    @After public void tearDown() { TestSupport.reset(); }

    private List<Intent> started() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        List<Intent> list = new ArrayList<>();
        for (Intent i; (i = app.getNextStartedActivity()) != null; ) list.add(i);
        return list;
    }

    private List<String> views(List<Intent> intents) {
        List<String> urls = new ArrayList<>();
        for (Intent i : intents) if (Intent.ACTION_VIEW.equals(i.getAction())) urls.add(i.getDataString());
        return urls;
    }

    /**
     * FnUid is set first so it is in place when onLogin runs; FNRoleinfo("3", "r7", "eu") shows up
     * in the URLs as zoneId 3, roleId r7 and zoneRegion eu.
     */
    private void login() {
        FNUserinfo.getInstance().FnUid = "u1";
        FNContext.getInstance().onLogin(new FNRoleinfo("3", "r7", "eu"));
    }

    @Test public void uidDeepLinkOpensDirectPageOnceAfterLogin() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("spinaspell://open?source=uid&x=1"));
        Robolectric.buildActivity(MainActivity.class, link).setup();
        // The query of the launch intent's data is stored as given, here source=uid&x=1, and no
        // http page is opened before login.
        assertEquals("source=uid&x=1", FNContext.getInstance().getDeeplinkQuery());
        assertTrue(views(started()).stream().noneMatch(u -> u.startsWith("http")));

        login();
        assertEquals(Collections.singletonList(prefix + "/box/app/direct?appid=10001&fn_uid=u1&roleid=r7&zoneid=3"),
                views(started()));
        // A second login opens nothing, so the pending deep link is used only once.
        login();
        assertTrue(views(started()).isEmpty());
    }

    @Test public void inAppLinkShowsItsPageWithParamsAndCloseReportsSuccess() throws Exception {
        TestSupport.launchMain();
        login();
        // Discards the intents from launch and login, so get(0) below is the link page.
        started();
        Map<String, String> extend = new HashMap<>();
        extend.put("k", "v");
        extend.put("lang", "xx");
        LinkHelp.openLink("shop & more", true, extend, cb);
        Intent intent = started().get(0);
        assertEquals(LinkActivity.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringExtra(LinkActivity.INTENT_DATA_KEY_LINK);
        assertTrue(url, url.startsWith(prefix + "/box/links/?"));
        Map<String, String> q = new HashMap<>();
        // Splits each pair at its first =, so values stay percent-encoded: the scene shop & more
        // is compared as shop%20%26%20more.
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) q.put(pair.split("=", 2)[0], pair.split("=", 2)[1]);
        // Device fields vary by host, so only their presence is checked; the extend entries k and
        // lang arrive as parameters of their own, and wv is 1 for this in-app open.
        assertTrue(q.keySet().containsAll(Arrays.asList("tz", "adjustid", "model", "manufacturer", "deviceid", "osVersion")));
        assertEquals("shop%20%26%20more|v|xx|u1|eu|3|r7|10001|1|android", String.join("|", q.get("scene"), q.get("k"), q.get("lang"),
                q.get("fnUid"), q.get("zoneRegion"), q.get("zoneId"), q.get("roleId"), q.get("appid"), q.get("wv"), q.get("os")));
        // What the page's web view shows.
        String shown = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        // The backend page lists the decoded parameters with HTML escaping, so the & appears as
        // &amp;.
        assertTrue(shown, shown.contains("<li>scene: shop &amp; more</li>") && shown.contains("<li>roleId: r7</li>"));

        ActivityController<LinkActivity> page = Robolectric.buildActivity(LinkActivity.class, intent).setup();
        ViewGroup root = page.get().findViewById(android.R.id.content);
        // The page's header is the first child of the root's first child, and its child 1 is the
        // close control.
        ViewGroup head = (ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        head.getChildAt(1).performClick();
        assertTrue(page.get().isFinishing());
        page.pause().stop().destroy();
        // Finishing and destroying the page reports nothing yet; the success arrives only after
        // the main looper advances 300 ms.
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(Collections.singletonList("ok:true"), results);
    }

    @Test public void emptySceneFailsAndExternalLinkOpensBrowser() {
        TestSupport.launchMain();
        started();
        LinkHelp.openLink("", true, new HashMap<>(), cb);
        // An empty scene gives onError(-1, "scene is empty") and starts nothing; with inApp false
        // the same links URL goes to a browser as a single ACTION_VIEW intent.
        assertTrue(started().isEmpty());
        LinkHelp.openLink("shop", false, new HashMap<>(), cb);
        List<String> urls = views(started());
        assertEquals(1, urls.size());
        assertTrue(urls.get(0).startsWith(prefix + "/box/links/?"));
        assertEquals(Arrays.asList("-1:scene is empty", "ok:true"), results);
    }
}
