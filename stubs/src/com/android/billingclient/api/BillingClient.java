// Stand-in for Google Play Billing's BillingClient (the Play Billing library is not served here): a
// client of the stand-in store (StandInStore). Every listener is answered on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Imitates Play Billing's client on top of StandInStore: each query, purchase flow, consume and
 * acknowledge reads or changes that store during the call and posts its answer to the main looper,
 * and all of them answer SERVICE_DISCONNECTED until startConnection runs or after endConnection.
 */
public class BillingClient {
    private static final String TAG = "BillingClient";

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored; nothing binds to a Play service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Becomes ready at once and always reports OK, and onBillingServiceDisconnected is never
     * called, whereas Play Billing connects to the Play service asynchronously and can fail or
     * lose the connection.
     */
    public void startConnection(final BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
            final ProductDetailsResponseListener listener) {
        final BillingResult result = connectionResult();
        final List<ProductDetails> found = new ArrayList<>();
        if (result.getResponseCode() == BillingResponseCode.OK) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                JSONObject json = StandInStore.product(product.productId, product.productType);
                if (json != null) {
                    found.add(details(json));
                }
            }
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(result, found));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final BillingResult result = connectionResult();
        final List<SkuDetails> found = new ArrayList<>();
        if (result.getResponseCode() == BillingResponseCode.OK) {
            for (String sku : params.skusList) {
                JSONObject json = StandInStore.product(sku, params.skuType);
                if (json != null) {
                    try {
                        found.add(StandInStore.skuDetails(json));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(result, found));
    }

    /**
     * Starts the purchase of the product of the first product details (or the sku details). The
     * flow ends at the PurchasesUpdatedListener: ITEM_ALREADY_OWNED for an owned in-app product,
     * OK with the purchase a test set as next, otherwise USER_CANCELED with no purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult connection = connectionResult();
        if (connection.getResponseCode() != BillingResponseCode.OK) {
            return connection;
        }
        String productId;
        if (!params.productDetailsParamsList.isEmpty()) {
            productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        } else if (params.skuDetails != null) {
            productId = params.skuDetails.getSku();
        } else {
            return result(BillingResponseCode.DEVELOPER_ERROR, "No product to purchase");
        }
        JSONObject product = StandInStore.product(productId, null);
        if (product == null) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available: " + productId);
        }
        Log.i(TAG, "launchBillingFlow " + productId + " from " + activity.getClass().getName());
        final BillingResult flowResult;
        final List<Purchase> purchases;
        Purchase next;
        // No purchase screen is shown: the outcome is decided here from the store, and a queued
        // purchase completes without any user step, unlike Play Billing.
        if (ProductType.INAPP.equals(product.optString("type")) && StandInStore.owns(productId)) {
            flowResult = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned");
            purchases = null;
        } else if ((next = StandInStore.takeNextPurchase()) != null) {
            Purchase purchase = withAccountIdentifiers(next, params);
            StandInStore.addOwnedPurchase(purchase);
            flowResult = result(BillingResponseCode.OK, "");
            purchases = Collections.singletonList(purchase);
        } else {
            flowResult = result(BillingResponseCode.USER_CANCELED, "User canceled");
            purchases = null;
        }
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(flowResult, purchases));
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final BillingResult result = connectionResult();
        final List<Purchase> purchases = result.getResponseCode() == BillingResponseCode.OK
                ? StandInStore.ownedPurchases(params.productType) : new ArrayList<>();
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result, purchases));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        BillingResult connection = connectionResult();
        final BillingResult result = connection.getResponseCode() != BillingResponseCode.OK ? connection
                : StandInStore.consume(params.purchaseToken) ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned");
        mainHandler.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            final AcknowledgePurchaseResponseListener listener) {
        BillingResult result = connectionResult();
        if (result.getResponseCode() == BillingResponseCode.OK) {
            try {
                result = StandInStore.acknowledge(params.purchaseToken) ? result(BillingResponseCode.OK, "")
                        : result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned");
            } catch (JSONException e) {
                result = result(BillingResponseCode.ERROR, e.getMessage());
            }
        }
        final BillingResult answer = result;
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(answer));
    }

    private BillingResult connectionResult() {
        return ready ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static ProductDetails details(JSONObject product) {
        try {
            return StandInStore.productDetails(product);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** As the store does, a purchase carries the obfuscated profile id its flow was given. */
    private static Purchase withAccountIdentifiers(Purchase purchase, BillingFlowParams params) {
        try {
            JSONObject json = new JSONObject(purchase.getOriginalJson());
            if (params.obfuscatedProfileId != null && !json.has("obfuscatedProfileId")) {
                json.put("obfuscatedProfileId", params.obfuscatedProfileId);
            }
            return new Purchase(json.toString(), purchase.getSignature());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Only a subset of Play Billing's response codes, with the same values.
     */
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
