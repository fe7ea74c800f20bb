/*
 * Runs the store-price mission and the product query against the backend. Results come through one
 * callback factory that appends either the data or a "code:msg" string to out. Answers arrive
 * asynchronously, so each test waits until out reaches the expected size before reading it.
 */
package com.fensatec.missions;

import static org.junit.Assert.assertTrue;

import com.fensatec.TestSupport;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.purchase.FNPurchaseManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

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

    /**
     * Works for any data type. Success stores the data itself; an error stores "code:msg", so
     * tests can check a prefix.
     */
    private <T> IFNSysCallback<T> callback() {
        return new IFNSysCallback<T>() {
            public void onSuccess(T data) { out.add(data); }
            public void onError(int code, String msg) { out.add(code + ":" + msg); }
        };
    }

    /**
     * Waits for at least n entries, so a later extra callback does not fail the wait.
     */
    private void await(int n) {
        TestSupport.waitFor(() -> out.size() >= n);
    }

    @Test
    public void storePricesMakeTheChannelPriceList() {
        FNMissions.addStorePriceMission(null, callback());
        await(1);
        // The mission's JSONObject is fed into getChannelPriceList. Its answer is the second
        // entry, whose text must list the monthly VIP product in USD.
        FNPurchaseManager.getInstance().getChannelPriceList((JSONObject) out.get(0), callback());
        await(2);
        assertTrue(out.get(1).toString().contains(
                "productId='spin_vip_month', priceCurrencyCode='USD', price='999', formattedPrice='$9.99'"));
    }

    @Test
    public void whenNothingListensTheCallerGetsAnError() {
        // With the backend stopped the query cannot be answered, and the caller gets code -1.
        backend.stop();
        FNPurchaseManager.getInstance().queryProductInfo(callback());
        await(1);
        assertTrue(out.get(0).toString().startsWith("-1:"));
    }
}
