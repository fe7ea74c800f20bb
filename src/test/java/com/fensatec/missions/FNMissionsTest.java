package com.fensatec.missions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fensatec.FNContext;
import com.fensatec.TestSupport;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.purchase.FNOrderResp;
import com.fensatec.purchase.FNPurchaseManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
    public void friendsLookupAnswersTheUidsTheBackendKnows() {
        Map<String, String> fb = new HashMap<>();
        fb.put("fbid", "fb1");
        fb.put("auth_code", "tok");
        FNMissions.addLoginMission(6, fb, (ret, msg) -> out.add(ret));
        await(1);
        FNMissions.addFbFriendSearchByOpenid(null, Arrays.asList("fb1", "fb3"), null, callback());
        await(2);
        assertEquals("{\"fb1\":\"" + backend.uidOf("fb1") + "\"}", out.get(1).toString());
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
    public void storePricesMakeTheChannelPriceList() {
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
