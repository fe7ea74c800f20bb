package com.solvonex.spinaspell.billing;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.solvonex.spinaspell.MainActivity;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's one Play Billing client. It connects on {@link #create}, runs the game's requests once
 * connected and hands the answers to the activity it was created with:
 * {@link MainActivity#onSkuDetailsResponse} for product queries and
 * {@link MainActivity#onPurchasesUpdated} for purchase flows and purchase queries.
 */
public class BillingClientLifecycle implements PurchasesUpdatedListener, BillingClientStateListener {

    private static final String TAG = "BillingClientLifecycle";

    private static BillingClientLifecycle instance;

    private final Application application;
    private final BillingClient billingClient;
    private MainActivity activity;
    // The game calls from its own thread and the client answers on the main thread, so the state
    // below is shared between the two.
    private boolean connecting;
    // Requests made before the client is connected; they run once the connection is set up.
    private final List<Runnable> pendingRequests = new ArrayList<>();
    // Products from the last queries, by sku: a purchase flow needs the product's details.
    private final Map<String, SkuDetails> skuDetailsBySku = new ConcurrentHashMap<>();
    // The product type (inapp or subs) of every sku met in a query, to confirm its purchases.
    private final Map<String, String> skuTypes = new ConcurrentHashMap<>();

    private BillingClientLifecycle(Application application) {
        this.application = application;
        billingClient = BillingClient.newBuilder(application)
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }

    public static synchronized BillingClientLifecycle getInstance(Application application) {
        // One client for the application (a process has one application).
        if (instance == null || instance.application != application) {
            if (instance != null) {
                instance.billingClient.endConnection();
            }
            instance = new BillingClientLifecycle(application);
        }
        return instance;
    }

    public void create(MainActivity activity) {
        Log.d(TAG, "create");
        this.activity = activity;
        connect();
    }

    private synchronized void connect() {
        if (!connecting && !billingClient.isReady()) {
            connecting = true;
            billingClient.startConnection(this);
        }
    }

    private void executeWhenReady(Runnable request) {
        synchronized (this) {
            if (!billingClient.isReady()) {
                pendingRequests.add(request);
                connect();
                return;
            }
        }
        request.run();
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Log.d(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode() + " "
                + billingResult.getDebugMessage());
        // On a failed setup the requests still run: the client answers them with its error code,
        // so every request gets its answer.
        List<Runnable> requests;
        synchronized (this) {
            connecting = false;
            requests = new ArrayList<>(pendingRequests);
            pendingRequests.clear();
        }
        for (Runnable request : requests) {
            request.run();
        }
    }

    @Override
    public synchronized void onBillingServiceDisconnected() {
        connecting = false;
        // The next request connects again.
        Log.w(TAG, "onBillingServiceDisconnected");
    }

    /** Asks for the products of skuList, a comma-separated list of skus ("sku1,sku2"). */
    public void querySkuDetails(String skuList) {
        Log.d(TAG, "querySkuDetails: " + skuList);
        final List<String> skus = new ArrayList<>();
        for (String sku : skuList.split(",")) {
            sku = sku.trim();
            if (!sku.isEmpty()) {
                skus.add(sku);
            }
        }
        executeWhenReady(() ->
                querySkuDetails(skus, BillingClient.SkuType.INAPP, new ArrayList<SkuDetails>()));
    }

    // The skus may be of either type: in-app products are asked for first, then subscriptions,
    // and the activity gets both in one answer.
    private void querySkuDetails(
            final List<String> skus, final String type, final List<SkuDetails> found) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build();
        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            int responseCode = billingResult.getResponseCode();
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "querySkuDetails " + type + ": " + responseCode + " "
                        + billingResult.getDebugMessage());
                activity.onSkuDetailsResponse(responseCode, new ArrayList<SkuDetails>());
                return;
            }
            if (skuDetailsList != null) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    skuDetailsBySku.put(skuDetails.getSku(), skuDetails);
                    skuTypes.put(skuDetails.getSku(), skuDetails.getType());
                    found.add(skuDetails);
                }
            }
            if (BillingClient.SkuType.INAPP.equals(type)) {
                querySkuDetails(skus, BillingClient.SkuType.SUBS, found);
            } else {
                activity.onSkuDetailsResponse(responseCode, found);
            }
        });
    }

    /**
     * Starts the purchase of a sku from an earlier {@link #querySkuDetails}; the outcome reaches
     * {@link #onPurchasesUpdated}. Answers the response code of the launch.
     */
    public int launchBillingFlow(Activity activity, String sku) {
        SkuDetails skuDetails = skuDetailsBySku.get(sku);
        if (skuDetails == null) {
            Log.e(TAG, "launchBillingFlow: no product details for " + sku
                    + "; query it with querySkuDetails first");
            return BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
        }
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "launchBillingFlow " + sku + ": " + responseCode + " "
                + billingResult.getDebugMessage());
        return responseCode;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated: " + billingResult.getResponseCode() + " "
                + billingResult.getDebugMessage());
        activity.onPurchasesUpdated(billingResult.getResponseCode(), purchases);
    }

    /**
     * Asks for the purchases the user owns, in-app products first, then subscriptions; the
     * activity gets the purchased ones in one answer, and nothing when there are none.
     */
    public void queryPurchases() {
        executeWhenReady(() ->
                queryPurchases(BillingClient.ProductType.INAPP, new ArrayList<Purchase>()));
    }

    private void queryPurchases(final String type, final List<Purchase> owned) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(type).build();
        billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (Purchase purchase : purchases) {
                    // A pending purchase is not paid yet: it is handed on once it is purchased.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        for (String sku : purchase.getSkus()) {
                            skuTypes.put(sku, type);
                        }
                        owned.add(purchase);
                    }
                }
            } else {
                Log.e(TAG, "queryPurchases " + type + ": " + billingResult.getResponseCode() + " "
                        + billingResult.getDebugMessage());
            }
            if (BillingClient.ProductType.INAPP.equals(type)) {
                queryPurchases(BillingClient.ProductType.SUBS, owned);
            } else if (!owned.isEmpty()) {
                activity.onPurchasesUpdated(BillingClient.BillingResponseCode.OK, owned);
            }
        });
    }

    /**
     * Confirms a purchase the game has granted: purchaseJson is the purchase's original JSON (the
     * "originalJson" the game got). A subscription is acknowledged, an in-app product consumed so
     * that it can be bought again.
     */
    public void handlePurchase(String purchaseJson) {
        final Purchase purchase;
        try {
            purchase = new Purchase(purchaseJson, "");
        } catch (JSONException e) {
            Log.e(TAG, "handlePurchase: not a purchase: " + purchaseJson, e);
            return;
        }
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.w(TAG, "handlePurchase: not purchased yet: " + purchase.getPurchaseToken());
            return;
        }
        // A purchase with no product, like one of a product never met, is consumed.
        List<String> skus = purchase.getSkus();
        if (!skus.isEmpty() && BillingClient.SkuType.SUBS.equals(skuTypes.get(skus.get(0)))) {
            if (purchase.isAcknowledged()) {
                Log.d(TAG, "handlePurchase: already acknowledged: " + purchase.getPurchaseToken());
                return;
            }
            final AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            executeWhenReady(() -> billingClient.acknowledgePurchase(params, billingResult ->
                    Log.d(TAG, "acknowledgePurchase " + purchase.getPurchaseToken() + ": "
                            + billingResult.getResponseCode() + " "
                            + billingResult.getDebugMessage())));
        } else {
            final ConsumeParams params = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            executeWhenReady(() -> billingClient.consumeAsync(params, (billingResult, token) ->
                    Log.d(TAG, "consumeAsync " + token + ": " + billingResult.getResponseCode()
                            + " " + billingResult.getDebugMessage())));
        }
    }
}
