package com.fensatec.missions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fensatec.FNContext;
import com.fensatec.TestSupport;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.liboversea.FNFacebookLogin;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.notifier.FNLoginUserinfo;
import com.fensatec.purchase.FNOrderResp;
import com.fensatec.purchase.FNPurchaseManager;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.ShareHelp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.backend.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class FNMissionsTest {
    private StandInBackend backend;
    private final List<Object> out = new ArrayList<>();

    @Before
    public void setUp() {
        backend = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    private <T> IFNSysCallback<T> callback() {
        return new IFNSysCallback<T>() {
            public void onSuccess(T data) { out.add(data); }
            public void onError(int code, String msg) { out.add(code + ":" + msg); }
        };
    }

    private void await(int n) {
        TestSupport.waitFor(() -> out.size() >= n);
    }

    private boolean received(String request) {
        return backend.requests().stream().anyMatch(r -> r.contains(request));
    }

    @Test
    public void facebookLoginStoresTheUserBindJoinsItAndFriendsAnswerKnownUids() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreUtil.putString(app, "facebook_token", "tok");
        SharedPreUtil.putString(app, "facebook_id", "fb1");
        SharedPreUtil.putString(app, "facebook_expires", String.valueOf(System.currentTimeMillis() + 3600_000));
        FNLoginNotifier notifier = new FNLoginNotifier() {
            public void onSuccess(FNLoginUserinfo u) { out.add("ok"); }
            public void onCancel() { out.add("cancel"); }
            public void onFailed(String code, String msg) { out.add(code); }
        };
        FNFacebookLogin.getInstance().Login(notifier);
        await(1);
        String uid = backend.uidOf("fb1");
        assertEquals("ok", out.get(0));
        assertEquals(uid, FNUserinfo.getInstance().FnUid);
        assertEquals(6, FNUserinfo.getInstance().LoginType);
        assertEquals(uid, SharedPreUtil.getString(app, "fnUid", ""));
        TestSupport.waitFor(() -> received("&step=21&channel=6"));

        SharedPreUtil.putString(app, "facebook_id", "fb2");
        FNFacebookLogin.getInstance().Bind(notifier);
        await(2);
        assertEquals("ok", out.get(1));
        assertEquals(uid, backend.uidOf("fb2"));

        FNMissions.addFbFriendSearchByOpenid(null, Arrays.asList("fb1", "fb2", "fb3"), null, callback());
        await(3);
        assertEquals("{\"fb1\":\"" + uid + "\",\"fb2\":\"" + uid + "\"}", out.get(2).toString());
    }

    @Test
    public void anOrderIsCreditedOnceAndRefusalsReachTheCaller() {
        Map<String, String> order = new HashMap<>();
        FNMissions.addPayOrderMission(order, callback());
        await(1);
        assertEquals("1:pid is required", out.get(0));

        order.put("pid", "spin_coins_100");
        FNMissions.addPayOrderMission(order, callback());
        await(2);
        FNOrderResp resp = (FNOrderResp) out.get(1);
        assertEquals("spin_coins_100", resp.getStorePid());

        Map<String, String> paid = new HashMap<>();
        paid.put("fn_orderid", resp.getOrderId());
        FNMissions.addPaySuccessMission(paid, (ret, msg) -> out.add(ret));
        await(3);
        FNMissions.addPaySuccessMission(paid, (ret, msg) -> out.add(ret));
        await(4);
        assertEquals(0, out.get(2));
        assertNotEquals(0, out.get(3));
        assertTrue(backend.isCredited(resp.getOrderId()));
    }

    @Test
    public void overseaInitKeepsShareInfoAndStorePrices() {
        ShareHelp.setShareInfo(null);
        FNPurchaseManager.getInstance().setSkuDetails(null);
        FNContext.getInstance().setOverseaInit(TestSupport.launchMain());
        TestSupport.waitFor(() -> ShareHelp.getShareInfo() != null
                && FNPurchaseManager.getInstance().getSkuDetails() != null);
        assertTrue(ShareHelp.getShareInfo().has("shareUrl"));
        assertTrue(FNPurchaseManager.getInstance().getSkuDetails().toString()
                .contains("productId='spin_coins_500', priceCurrencyCode='USD', price='499'"));

        FNMissions.addStorePriceMission(null, callback());
        await(1);
        FNPurchaseManager.getInstance().getChannelPriceList((JSONObject) out.get(0), callback());
        await(2);
        assertTrue(out.get(1).toString().contains(
                "productId='spin_vip_month', priceCurrencyCode='USD', price='999', formattedPrice='$9.99'"));
    }

    @Test
    public void whenNothingListensTheCallerGetsAnError() {
        backend.stop();
        FNPurchaseManager.getInstance().queryProductInfo(callback());
        await(1);
        assertTrue(out.get(0).toString().startsWith("-1:"));
    }

    @Test
    public void deviceMissionsAndReportsReachTheBackend() {
        FNContext.IPV6 = "";
        FNMissions.addQueryIPV6Mission();
        FNMissions.addSyncDeviceIdMission("ad-1");
        FNDataMissions.addPurchaseStepMission(10, "spin_coins_100", 1);
        FNDataMissions.addEventMission("pay_open");
        FNMissions.addQueryAccountInfoMission(callback());
        await(1);
        TestSupport.waitFor(() -> "127.0.0.1".equals(FNContext.IPV6));
        assertTrue(out.get(0) instanceof JSONObject);
        assertTrue(received("/device/sync?appid=10001&uid="));
        assertTrue(received("&gpsAdid=ad-1&ztDeviceId="));
        assertTrue(received("&step=10&id=spin_coins_100&flag=1"));
        assertTrue(received("&event=pay_open"));
    }
}
