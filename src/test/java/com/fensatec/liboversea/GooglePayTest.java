/*
 * Runs purchases end to end through FNPurchaseManager and GooglePay, with PaidStore deciding what
 * the store returns and the backend recording each request path in order. setUp launches the game,
 * waits for the pay feature request and switches that feature off. tearDown resets
 * BillingClientManager's static fields by reflection, along with the paid amount and the logged
 * analytics, so no client or observer from one test reaches the next. Assertions read the
 * backend's order ids and request log through count() and first(), waiting where a report is sent
 * after the notifier answers.
 */
package com.fensatec.liboversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PaidStore;
import com.android.billingclient.api.Purchase;
import com.fensatec.FNContext;
import com.fensatec.TestSupport;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.missions.FNMissions;
import com.fensatec.notifier.FnPaymentNotifier;
import com.fensatec.purchase.FNOrderInfo;
import com.fensatec.purchase.FNOrderResp;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.purchase.FNPFeature;
import com.fensatec.purchase.FNPurchaseManager;
import com.fensatec.user.FNUserinfo;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.backend.StandInBackend;

/** GooglePay through FNPurchaseManager and BillingClientManager, against the stand-in store and backend. */
@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {
    private StandInBackend backend;
    private final List<String> results = new ArrayList<>();
    private final FnPaymentNotifier notifier = new FnPaymentNotifier() {
        @Override public void onSuccess(FNOrderResult r) { results.add("success " + r.orderid); }
        @Override public void onCancel() { results.add("cancel"); }
        @Override public void onFailed(int code, String msg) { results.add("failed " + code); }
    };

    @Before
    public void setUp() {
        backend = TestSupport.startBackend();
        TestSupport.launchMain();
        // Once the pay feature's answer is in, turn it off so PayView takes the store channel.
        TestSupport.waitFor(() -> count("/pay/feature", "") > 0);
        // Idling the background looper and then the main one lets the feature answer be handled
        // fully, so it cannot overwrite the setEnabled(false) that follows.
        shadowOf(FNContext.getInstance().getBgThreadHandler().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        FNPFeature.getInstance().setEnabled(false, null);
    }

    @After
    public void tearDown() throws Exception {
        // pAmt adds up across payments, as the 499 + 499 + 999 check shows, so it is zeroed here.
        FNUserinfo.getInstance().pAmt = 0;
        FirebaseAnalytics.clearLoggedEvents();
        // These static fields outlive a test, so the client, the result observer, the connecting
        // flag and the state observers are all cleared before TestSupport.reset.
        for (String name : new String[] {"billingClient", "payResultOvserver"}) {
            field(name).set(null, null);
        }
        field("isConnecting").set(null, false);
        ((List<?>) field("stateOvservers").get(null)).clear();
        TestSupport.reset();
    }

    @Test
    public void payInUnpaidStoreFailsAsCanceledAfterOrderAndSteps() {
        FNPurchaseManager.getInstance().pay(order("p100", "spin_coins_100", 99), notifier);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TestSupport.waitFor(() -> !results.isEmpty());

        // With no purchase queued, the store answers with a cancel; it reaches the notifier as
        // USER_CANCELED and the fail report as code=1, that constant's value in the billing
        // library.
        assertEquals(Collections.singletonList("failed " + BillingClient.BillingResponseCode.USER_CANCELED), results);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        String orderId = backend.orderIds().get(0);
        assertEquals(orderId, FNOrderResult.getInstance().orderid);
        String order = first("/pay/order?");
        assertTrue(order, order.contains("pid=p100") && order.contains("store_pid=spin_coins_100") && order.contains("pt=11"));
        TestSupport.waitFor(() -> count("/pay/fail?", "") == 1);
        String fail = first("/pay/fail?");
        assertTrue(fail, fail.contains("fn_orderid=" + orderId) && fail.contains("code=1") && fail.contains("productType=inapp"));
        // Step 20 with flag 0 marks the failure, while steps 1, 10, 11 and 13 each succeed once
        // with flag 1.
        assertEquals(1, count("/report/purchase_step?", "&step=20&id=p100&flag=0"));
        for (String step : new String[] {"1&id=p100&flag=1", "10&id=p100&flag=1", "11&id=p100&flag=1", "13&id=p100&flag=1"}) {
            assertEquals(step, 1, count("/report/purchase_step?", "&step=" + step));
        }

        // The cancel is checked again by a supplement 8 s later.
        int supplements = count("/report/purchase_step?", "&step=40");
        // The step 40 count is taken before the main clock advances 8 s, and exactly one more must
        // follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        TestSupport.waitFor(() -> count("/report/purchase_step?", "&step=40") == supplements + 1);
    }

    /**
     * Pay type 11 matches the pt=11 of the default path; the first two orders fail at the backend
     * and at the store, so each is awaited before the next call.
     */
    @Test
    public void payFailureBranchesReachNotifier() {
        // order refused (no pid), product missing from the store, pay type not registered
        FNPurchaseManager.getInstance().pay(11, order("", "spin_coins_100", 99), notifier);
        TestSupport.waitFor(() -> results.size() == 1);
        FNPurchaseManager.getInstance().pay(11, order("p404", "spin_missing", 99), notifier);
        TestSupport.waitFor(() -> results.size() == 2);
        FNPurchaseManager.getInstance().pay(77, order("p100", "spin_coins_100", 99), notifier);

        // No wait comes before this check, so the unregistered type 77 fails at once inside pay,
        // with -100.
        assertEquals(List.of("failed 0", "failed 0", "failed -100"), results);
        // Each of the three failures sends one step 30 report; step 11 fails with an empty id and
        // step 13 with p404, and none of them reaches /pay/fail.
        TestSupport.waitFor(() -> count("/report/purchase_step?", "&step=30") == 3);
        assertEquals(1, count("/report/purchase_step?", "&step=11&id=&flag=0"));
        assertEquals(1, count("/report/purchase_step?", "&step=13&id=p404&flag=0"));
        assertEquals(0, count("/pay/fail?", ""));
    }

    @Test
    public void supplementCreditsOwnedPurchase() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("pid", "p500");
        params.put("store_pid", "spin_coins_500");
        String[] orderId = new String[1];
        // Creates an order with the backend directly, without a store flow, only to obtain an
        // order id.
        FNMissions.addPayOrderMission(params, new IFNSysCallback<FNOrderResp>() {
            @Override public void onSuccess(FNOrderResp data) { orderId[0] = data.getOrderId(); }
            @Override public void onError(int code, String msg) { orderId[0] = "error " + msg; }
        });
        TestSupport.waitFor(() -> orderId[0] != null);
        PaidStore.addOwnedPurchase(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"spin_coins_500\","
                + "\"purchaseToken\":\"t1\",\"purchaseState\":1,\"obfuscatedProfileId\":\"" + orderId[0] + "\"}", "sig"));

        GooglePay.supplement();
        // supplement must find the owned purchase and report step 45 with the store order id GPA.1
        // and flag 1, and the backend must mark the order credited.
        TestSupport.waitFor(() -> count("/report/purchase_step?", "&step=45&id=GPA.1&flag=1") == 1);
        assertTrue(backend.isCredited(orderId[0]));
        String credit = first("/pay/success?");
        assertTrue(credit, credit.contains("fn_orderid=" + orderId[0]) && credit.contains("store_pid=spin_coins_500"));
    }

    @Test
    public void paidPurchasesAreCreditedAndConsumedAndForgedReceiptsRefused() throws Exception {
        // The backend consumes a credited in-app purchase, so it can be bought again.
        String[][] buys = {{"p500", "spin_coins_500", "499"}, {"p500", "spin_coins_500", "499"}, {"pvip", "spin_vip_month", "999"}};
        // Each round queues the next store purchase with token t0, t1 or t2, pays, waits for
        // result n and checks the order at index i.
        for (int i = 0; i < buys.length; i++) {
            PaidStore.setNextPurchase(purchase(buys[i][1], "t" + i));
            FNPurchaseManager.getInstance().pay(order(buys[i][0], buys[i][1], Integer.parseInt(buys[i][2])), notifier);
            int n = i + 1;
            TestSupport.waitFor(() -> results.size() == n);
            String orderId = backend.orderIds().get(i);
            assertEquals("success " + orderId, results.get(i));
            assertTrue(backend.isCredited(orderId));
        }
        assertTrue(first("/pay/success?").contains("receipt="));
        // 499 + 499 + 999 = 1997 over the three payments, and FirstCharge_1 is logged once in all.
        assertEquals(499 + 499 + 999, FNUserinfo.getInstance().pAmt);
        assertEquals(1, Collections.frequency(FirebaseAnalytics.loggedEvents(), "FirstCharge_1"));

        // A receipt of another product than the order's is refused.
        PaidStore.setNextPurchase(purchase("spin_coins_100", "t9"));
        // The queued receipt is for spin_coins_100 while the order asks for spin_coins_500, so the
        // notifier gets failed 0 and the fourth order, at index 3, stays uncredited.
        FNPurchaseManager.getInstance().pay(order("p500", "spin_coins_500", 499), notifier);
        TestSupport.waitFor(() -> results.size() == 4);
        assertEquals("failed 0", results.get(3));
        assertFalse(backend.isCredited(backend.orderIds().get(3)));
    }

    /**
     * Builds a store purchase from JSON whose orderId is GPA. plus the token, for example GPA.t0;
     * the signature is a fixed string.
     */
    private static Purchase purchase(String productId, String token) throws Exception {
        return new Purchase("{\"orderId\":\"GPA." + token + "\",\"productId\":\"" + productId
                + "\",\"purchaseToken\":\"" + token + "\"}", "sig");
    }

    private static FNOrderInfo order(String pid, String storePid, int amountUsd) {
        return new FNOrderInfo(pid, storePid, "shop", amountUsd, "x=1", "Coins", "coins", "coin");
    }

    /**
     * Counts logged requests that start with the path and contain the fields; an empty fields
     * string counts every request on that path.
     */
    private int count(String path, String fields) {
        int n = 0;
        for (String r : backend.requests()) {
            if (r.startsWith(path) && r.contains(fields)) n++;
        }
        return n;
    }

    /**
     * Returns the first request with this start, or "none " plus the prefix, so a failing contains
     * check prints what was missing instead of throwing on null.
     */
    private String first(String prefix) {
        for (String r : backend.requests()) {
            if (r.startsWith(prefix)) return r;
        }
        return "none " + prefix;
    }

    /**
     * Opens a private field of BillingClientManager; tearDown passes null as the owner, which
     * works because the fields are static.
     */
    private static Field field(String name) throws NoSuchFieldException {
        Field f = BillingClientManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
