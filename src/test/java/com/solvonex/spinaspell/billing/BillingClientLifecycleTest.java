/*
 * Runs MainActivity's billing calls under Robolectric against the stub Play Billing client and
 * checks the messages it sends to Unity, read from UnityPlayer.messages() as
 * "GameManager|method|payload". Messages pile up during a test, so nextMessage takes a running
 * count and fails when more have arrived than expected. The tests cover product queries, a
 * purchase flow that ends canceled, and owned purchases being restored, then consumed or
 * acknowledged.
 */
package com.solvonex.spinaspell.billing;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PaidStore;
import com.fensatec.TestSupport;
import com.solvonex.spinaspell.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingClientLifecycleTest {

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /**
     * Waits for at least count messages, then asserts exactly count, so an extra message fails the
     * test, and returns the newest; count 2 gives the test's second message.
     */
    private static String nextMessage(int count) {
        TestSupport.waitFor(() -> UnityPlayer.messages().size() >= count);
        List<String> messages = UnityPlayer.messages();
        assertEquals(count, messages.size());
        return messages.get(count - 1);
    }

    private static JSONObject payload(String message) throws Exception {
        // The limit 3 keeps any pipes inside the JSON: "GameManager|OnPurchasesUpdated|{...}"
        // splits into the target, the method and the whole JSON.
        return new JSONObject(message.split("\\|", 3)[2]);
    }

    @Test
    public void skuQueryAnswersProductsOfBothTypesAndUnknownAsEmpty() throws Exception {
        MainActivity activity = TestSupport.launchMain();
        activity.querySkuDetails("spin_coins_100, spin_vip_month");
        String message = nextMessage(1);
        // The prefix "GameManager|OnProductInfoBack|" is 30 characters long, so the rest is the
        // product array.
        assertEquals("GameManager|OnProductInfoBack|", message.substring(0, 30));
        JSONArray products = new JSONArray(message.substring(30));
        assertEquals(2, products.length());
        assertEquals("spin_coins_100", products.getJSONObject(0).getString("sku"));
        assertEquals("inapp", products.getJSONObject(0).getString("type"));
        assertEquals("subs", products.getJSONObject(1).getString("type"));

        activity.querySkuDetails("no_such_sku");
        assertEquals("GameManager|OnProductInfoBack|[]", nextMessage(2));
    }

    @Test
    public void purchaseFlowEndsCanceledOnUnpaidStore() {
        MainActivity activity = TestSupport.launchMain();
        // Before the product's details were queried the flow is refused; after the query it is
        // started.
        assertEquals(BillingResponseCode.ITEM_UNAVAILABLE, activity.launchBillingFlow("spin_coins_100"));

        activity.querySkuDetails("spin_coins_100");
        nextMessage(1);
        assertEquals(BillingResponseCode.OK, activity.launchBillingFlow("spin_coins_100"));
        // With no purchase set as next, the stub client ends the flow with USER_CANCELED, and that
        // result is forwarded as the second message.
        assertEquals("GameManager|OnPurchasesUpdated|{\"rspCode\":" + BillingResponseCode.USER_CANCELED + "}",
                nextMessage(2));
    }

    @Test
    public void ownedPurchasesAreRestoredThenConsumedOrAcknowledged() throws Exception {
        PaidStore.addOwnedPurchase(purchase("spin_coins_100", "tok-coins"));
        PaidStore.addOwnedPurchase(purchase("spin_vip_month", "tok-vip"));
        MainActivity activity = TestSupport.launchMain();
        // The test expects launching to send one message per owned purchase, in the order they
        // were added.
        TestSupport.waitFor(() -> UnityPlayer.messages().size() >= 2);
        JSONObject coins = payload(UnityPlayer.messages().get(0));
        JSONObject vip = payload(UnityPlayer.messages().get(1));
        assertEquals("tok-coins", coins.getString("token"));
        assertEquals(BillingResponseCode.OK, coins.getInt("rspCode"));
        assertEquals("GPA.tok-coins", coins.getString("orderId"));
        assertEquals("tok-vip", vip.getString("token"));

        activity.confirmPurchase(coins.getString("originalJson"));
        activity.confirmPurchase(vip.getString("originalJson"));
        activity.confirmPurchase("{\"purchaseToken\":\"tok-none\"}"); // no product: consumed like an unknown one
        activity.restoreTransactions();
        // Only the subscription is expected back: the coins purchase was consumed, and the
        // restored subscription now reads as acknowledged.
        JSONObject restored = payload(nextMessage(3));
        assertEquals("tok-vip", restored.getString("token"));
        assertEquals(true, new JSONObject(restored.getString("originalJson")).getBoolean("acknowledged"));
    }

    private static Purchase purchase(String sku, String token) throws Exception {
        // purchaseState 0 reads as PURCHASED in the stub Purchase, and acknowledged false leaves
        // the subscription needing an acknowledgment.
        return new Purchase(new JSONObject().put("orderId", "GPA." + token).put("packageName", "com.solvonex.spinaspell")
                .put("productId", sku).put("purchaseTime", 1L).put("purchaseState", 0)
                .put("purchaseToken", token).put("acknowledged", false).toString(), "sig");
    }
}
