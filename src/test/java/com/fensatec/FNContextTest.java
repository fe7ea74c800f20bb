/*
 * Robolectric tests of FNContext as the game app drives it: plugins made at start, device-id
 * gathering and the ids it stores, first-open detection, the privacy gate on device ids, channel
 * ids from manifest metadata and from the APK signing block, game events, and the overseas init.
 * Much of the work runs on background threads, so tests wait on the backend's recorded request
 * paths or on SDK log lines. tearDown turns privacy off and resets shared state between tests.
 */
package com.fensatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.fensatec.bean.FNProductDetails;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.liboversea.OverseaProvider;
import com.fensatec.purchase.FNPFeature;
import com.fensatec.purchase.FNPurchaseManager;
import com.fensatec.user.FNRoleinfo;
import com.fensatec.util.ShareHelp;
import com.fensatec.util.device_id.FNDeviceIdManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.solvonex.spinaspell.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.backend.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class FNContextTest {

    /** Play services answering the advertising-id request. */
    @Implements(AdvertisingIdClient.class)
    public static class PlayServicesAnswer {
        @Implementation
        public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            // Only tests that name this shadow in @Config get an advertising id; the answer has ad
            // tracking not limited.
            return new AdvertisingIdClient.Info("gps-ad-1", false);
        }
    }

    /**
     * Records each plugin callback in call order, so tests can check which game events reached the
     * plugin.
     */
    static class RecordingProvider extends BaseAnalysisProvider {
        final List<String> events = new ArrayList<>();

        RecordingProvider(FNContext context) {
            super(context);
        }

        @Override public void onPrivacyAuthorization(boolean granted) { events.add("privacy:" + granted); }
        @Override public void onLoadingComplete() { events.add("loading"); }
        @Override public void onCreateRole() { events.add("createRole"); }
        @Override public void onPlayerLogin() { events.add("login"); }
        @Override public void onPlayerRegister() { events.add("register"); }
        @Override public void onPlayerLevelUp() { events.add("levelUp"); }
        @Override public void onPlayerLogout() { events.add("logout"); }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Privacy goes off first because one test turns it on in the shared FNContext, and a later
        // start would otherwise defer its device ids.
        FNContext.getInstance().setPrivacyEnabled(false);
        TestSupport.reset();
    }

    /** Log lines msg under the SDK tag (app start included). */
    private static long logged(String tag, String msg) {
        // The message must match whole, so "checkUpdate >>" counts only lines with nothing after
        // it.
        return ShadowLog.getLogsForTag("[FN][" + tag + "]").stream().filter(l -> l.msg.equals(msg)).count();
    }

    private static long count(StandInBackend backend, String path) {
        // The '?' must follow the path, so a longer path that merely starts with the same text is
        // not counted.
        return backend.requests().stream().filter(r -> r.startsWith(path + "?")).count();
    }

    @Test
    @Config(shadows = PlayServicesAnswer.class)
    public void startGathersGpsAdidKeepsBackendDeviceIdAndNextStartSyncsThem() {
        StandInBackend backend = TestSupport.startBackend();
        TestSupport.launchMain();
        // The application context and game activity: AppStartTest.
        assertSame(app, FNApplication.getAppContext());
        // App start registers exactly one plugin, an OverseaProvider, whose application-create
        // callback runs once.
        List<?> plugins = FNContext.getInstance().getPlugins();
        assertEquals(1, plugins.size());
        assertEquals(OverseaProvider.class, plugins.get(0).getClass());
        assertEquals(1, logged("OverseaProvider", "onLifecycleApplicationCreate"));

        // Waits for the update check; by then device-id gathering must have logged Done exactly
        // once.
        TestSupport.waitFor(() -> logged("FNAppUpdate", "checkUpdate >>") == 1);
        assertEquals(1, logged("FNContext", "FNDeviceIdManager Done"));
        assertEquals("gps-ad-1", FNDeviceIdManager.getInstance().getDeviceIds().get("GpsAdid"));
        // The advertising id is both in the manager's map and in preferences, and fnDeviceId is
        // saved because none was stored before.
        assertEquals("gps-ad-1", SharedPreUtil.getString(app, "GpsAdid", ""));
        String fnDeviceId = SharedPreUtil.getString(app, "fnDeviceId", "");
        assertFalse(fnDeviceId.isEmpty());

        // The account info answers the backend's id of this device; the next start syncs with it.
        TestSupport.waitFor(() -> SharedPreUtil.containsKey(app, "ztDeviceId"));
        String ztDeviceId = SharedPreUtil.getString(app, "ztDeviceId", "");
        // The first start sends no device sync, because ztDeviceId was not yet stored when it
        // began.
        assertEquals(0, count(backend, "/device/sync"));
        // Recreating the context and rerunning onCreate acts as a second start of the same
        // install, with preferences kept.
        FNContext.destroyInstance();
        app.onCreate();
        // Two account-info requests mean one per start; the single sync carries the stored
        // advertising id and ztDeviceId.
        TestSupport.waitFor(() -> count(backend, "/device/sync") == 1 && count(backend, "/account/info") == 2);
        assertTrue(backend.requests().stream().anyMatch(r -> r.startsWith("/device/sync?appid=10001&")
                && r.endsWith("&gpsAdid=gps-ad-1&ztDeviceId=" + ztDeviceId)));
        // Both starts send the same fnDeviceId, because saveFnDeviceId returns early once the key
        // exists.
        assertEquals(2, backend.requests().stream().filter(r -> r.startsWith("/account/info?")
                && r.endsWith("&fnDeviceId=" + fnDeviceId)).count());
    }

    @Test
    public void startCompletesWhenPlayServicesDoNotAnswer() {
        TestSupport.startBackend();
        TestSupport.launchMain();
        TestSupport.waitFor(() -> logged("FNAppUpdate", "checkUpdate >>") == 1);
        // Without the advertising-id shadow no GpsAdid is gathered, yet start-up still finishes
        // and the GUID is present.
        assertFalse(FNDeviceIdManager.getInstance().getDeviceIds().containsKey("GpsAdid"));
        assertTrue(FNDeviceIdManager.getInstance().getDeviceIds().containsKey("Guid"));
    }

    @Test
    public void newDeviceOnlyWithoutStoredDeviceIdOrAdjustId() {
        // A fresh install is a first open; a recreated context with only adjustId, or only
        // fnDeviceId, stored is not.
        assertTrue(FNContext.getInstance().getIsFirstOpen());
        SharedPreUtil.putString(app, "adjustId", "adj");
        FNContext.destroyInstance();
        FNContext.getInstance().onLifecycleApplicationCreate(app);
        assertFalse(FNContext.getInstance().getIsFirstOpen());

        // adjustId is removed so that this half tests a stored fnDeviceId by itself.
        SharedPreUtil.removeKey(app, "adjustId");
        SharedPreUtil.putString(app, "fnDeviceId", "dev");
        FNContext.destroyInstance();
        FNContext.getInstance().onLifecycleApplicationCreate(app);
        assertFalse(FNContext.getInstance().getIsFirstOpen());
    }

    @Test
    public void privacyEnabledDefersDeviceIdsUntilInitDeviceInfo() throws Exception {
        // Lets the gathering from the default start finish so that it is the one Done counted
        // below.
        TestSupport.waitFor(() -> logged("FNContext", "FNDeviceIdManager Done") == 1);
        FNContext.destroyInstance();
        FNContext.getInstance().setPrivacyEnabled(true);
        FNContext.getInstance().onLifecycleApplicationCreate(app);
        // Idling the main looper runs the posted start-up work and the sleep gives background work
        // time; gathering must still not have run.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Thread.sleep(500);
        assertEquals(1, logged("FNContext", "FNDeviceIdManager Done"));
        // initDeviceInfo releases the deferred gathering, which logs Done a second time.
        FNContext.getInstance().initDeviceInfo();
        TestSupport.waitFor(() -> logged("FNContext", "FNDeviceIdManager Done") == 2);
    }

    @Test
    public void channelJoining() {
        // Channel is FN_CHANNEL_ID and FN_SUB_CHANNEL_ID joined by '-', "10-2" with this metadata.
        assertEquals("10-2", FNContext.getAppChannel());
        assertEquals("2", FNContext.getFnPackageId());
        assertEquals("", FNContext.getChannelSubPackageId());
        Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.remove("FN_SUB_CHANNEL_ID");
        // Without a sub-channel, only the channel id is returned.
        assertEquals("10", FNContext.getAppChannel());
        metaData.remove("FN_CHANNEL_ID");
        metaData.putString("FN_SUB_CHANNEL_ID", "3");
        // Without FN_CHANNEL_ID the result is empty, even when a sub-channel is present.
        assertEquals("", FNContext.getAppChannel());
    }

    @Test
    public void subPackageIdIsTheWalleChannelInTheApkSigningBlockUnlessSet() throws Exception {
        // Builds a one-entry zip, then inserts an APK signing block between its entries and its
        // central directory.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("classes.dex"));
            out.write(1);
        }
        byte[] apk = zip.toByteArray();
        // ZipOutputStream writes no archive comment, so the end-of-central-directory record is the
        // last 22 bytes, and offset 16 in it holds the directory's start.
        int eocd = apk.length - 22;
        int centralDir = ByteBuffer.wrap(apk, eocd + 16, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        byte[] value = "{\"channel\":\"gp_store\"}".getBytes(StandardCharsets.UTF_8);
        // Layout: 8-byte size, one pair (8-byte length, 4-byte id, value), the size again, then
        // the 16-byte magic; with the 22-byte value, capacity is 8+12+22+24 = 66, size 58 and pair
        // length 4+22 = 26.
        ByteBuffer block = ByteBuffer.allocate(8 + 12 + value.length + 24).order(ByteOrder.LITTLE_ENDIAN);
        long blockSize = block.capacity() - 8;
        block.putLong(blockSize).putLong(4 + value.length).putInt(0x71777777).put(value).putLong(blockSize)
                .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer signed = ByteBuffer.allocate(apk.length + block.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        // Entries, then the block, then the directory and end record; the end record's directory
        // offset moves forward by the block's 66 bytes.
        signed.put(apk, 0, centralDir).put(block.array()).put(apk, centralDir, apk.length - centralDir);
        signed.putInt(eocd + block.capacity() + 16, centralDir + block.capacity());
        File file = File.createTempFile("walle", ".apk");
        file.deleteOnExit();
        Files.write(file.toPath(), signed.array());
        // Pointing sourceDir at the file makes the SDK read this APK.
        app.getApplicationInfo().sourceDir = file.getPath();

        // The pair's "channel" value is returned unless channelSubPackageId is set; finally resets
        // it to "" for later tests.
        assertEquals("gp_store", FNContext.getChannelSubPackageId());
        FNContext.channelSubPackageId = "sub-9";
        try {
            assertEquals("sub-9", FNContext.getChannelSubPackageId());
        } finally {
            FNContext.channelSubPackageId = "";
        }
    }

    @Test
    public void gameEventsReachEachPluginOnceAndBackendOnce() {
        StandInBackend backend = TestSupport.startBackend();
        FNContext context = FNContext.getInstance();
        RecordingProvider provider = new RecordingProvider(context);
        // The same provider is added twice and getPlugins reports two entries, yet the recorded
        // list holds each event once.
        context.addPlugin(provider);
        context.addPlugin(provider);
        assertEquals(2, context.getPlugins().size());

        context.onLoadingComplete();
        context.onCreateRole();
        // Login also stores the role's zone id and role id in preferences.
        context.onLogin(new FNRoleinfo("zone-1", "role-1", "eu"));
        context.onPlayerRegister();
        context.onPlayerLevelUp();
        context.onPlayerLogout();
        assertEquals(Arrays.asList("loading", "createRole", "login", "register", "levelUp", "logout"),
                provider.events);
        assertEquals("zone-1", SharedPreUtil.getString(app, "zoneId", ""));
        assertEquals("role-1", SharedPreUtil.getString(app, "roleId", ""));

        // Five reports for six events: onCreateRole sends none, and the rest arrive in call order.
        TestSupport.waitFor(() -> count(backend, "/report/event") == 5);
        List<String> reported = new ArrayList<>();
        for (String request : backend.requests()) {
            if (request.startsWith("/report/event?")) {
                // The name is read as everything after "event=", so that must be the request's
                // last parameter.
                reported.add(request.substring(request.indexOf("event=") + 6));
            }
        }
        assertEquals(Arrays.asList("loading_complete", "player_login", "player_register",
                "player_level_up", "player_logout"), reported);
    }

    @Test
    public void overseaInitGrantsPrivacyQueriesStorePricesAndKeepsShareInfo() {
        StandInBackend backend = TestSupport.startBackend();
        ShareHelp.setShareInfo(null);
        RecordingProvider provider = new RecordingProvider(FNContext.getInstance());
        FNContext.getInstance().addPlugin(provider);
        MainActivity activity = TestSupport.launchMain();

        // setOverseaInit grants privacy to plugins at once, while share info stays null until the
        // backend answers.
        FNContext.getInstance().setOverseaInit(activity);
        assertEquals(Arrays.asList("privacy:true"), provider.events);
        assertNull(ShareHelp.getShareInfo());
        TestSupport.waitFor(() -> ShareHelp.getShareInfo() != null && count(backend, "/store/price") == 1);
        TestSupport.waitFor(() -> FNPurchaseManager.getInstance().getSkuDetails() != null);
        Set<String> prices = new HashSet<>();
        for (FNProductDetails d : FNPurchaseManager.getInstance().getSkuDetails()) {
            prices.add(d.toString());
        }
        // Products are compared through toString, all in USD; the local currency code is USD as
        // well.
        assertEquals(Set.of(details("spin_coins_100", "99", "$0.99"), details("spin_coins_500", "499", "$4.99"),
                details("spin_vip_month", "999", "$9.99")), prices);
        assertEquals("USD", FNPFeature.getInstance().getLocalCurrencyCode());
    }

    /**
     * Expected toString of a USD product with the given id, price and formatted price.
     */
    private static String details(String id, String price, String formatted) {
        FNProductDetails d = new FNProductDetails();
        d.setProductId(id);
        d.setPriceCurrencyCode("USD");
        d.setPrice(price);
        d.setFormattedPrice(formatted);
        return d.toString();
    }
}
