package com.fensatec.liboversea;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the one billing client of the SDK. It connects once; every stage of a purchase registers
 * here and is called back on the main thread.
 */
public class BillingClientManager {
    private static final String Tag = BillingClientManager.class.getSimpleName();

    private static BillingClient billingClient;
    private static boolean isConnecting = false;
    private static final List<BillingClientStateOvserver> stateOvservers = new ArrayList<>();
    // The purchase started last; a flow result goes to it once.
    private static BillingFlow payResultOvserver;

    private static final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            FNLog.d(Tag, "onPurchasesUpdated: " + billingResult.getResponseCode() + "," + billingResult.getDebugMessage());
            sendPayResult(billingResult, purchases);
        }
    };

    /**
     * Tells the observer at once when the client is ready; otherwise keeps it until set-up has
     * finished, connecting first if no connection is under way.
     */
    public static void addBillingClientStateOvserver(BillingClientStateOvserver ovserver) {
        if (billingClient != null && billingClient.isReady()) {
            ovserver.onBillingSetupFinished();
            return;
        }
        stateOvservers.add(ovserver);
        if (!isConnecting) {
            startConnection();
        }
    }

    private static void startConnection() {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(FNContext.getInstance().getApplicationContext())
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build();
        }
        FNLog.d(Tag, "startConnection");
        isConnecting = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                FNLog.d(Tag, "onBillingSetupFinished: " + billingResult.getResponseCode() + "," + billingResult.getDebugMessage());
                isConnecting = false;
                // A failed set-up is passed on too: the observers' next call answers with the
                // client's error, which reaches their callbacks.
                List<BillingClientStateOvserver> ovservers = new ArrayList<>(stateOvservers);
                stateOvservers.clear();
                for (BillingClientStateOvserver ovserver : ovservers) {
                    ovserver.onBillingSetupFinished();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The next registration connects again.
                FNLog.w(Tag, "onBillingServiceDisconnected");
                isConnecting = false;
            }
        });
    }

    /**
     * Queries the observer's product ids as in-app products, then as subscriptions for those not
     * found (one query holds one product type).
     */
    public static void addQueryProductDetail(final QueryProductDetail queryProductDetail) {
        final List<String> productIdList = queryProductDetail.getProductIdList();
        FNLog.d(Tag, "addQueryProductDetail: " + productIdList);
        queryProductDetails(productIdList, BillingClient.ProductType.INAPP, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(final BillingResult inappResult, final List<ProductDetails> inappList) {
                final List<ProductDetails> found = new ArrayList<>();
                if (inappResult.getResponseCode() == BillingClient.BillingResponseCode.OK && inappList != null) {
                    found.addAll(inappList);
                }
                final List<String> rest = new ArrayList<>(productIdList);
                for (ProductDetails productDetails : found) {
                    rest.remove(productDetails.getProductId());
                }
                if (rest.isEmpty()) {
                    queryProductDetail.onProductDetailsResponse(inappResult, found);
                    return;
                }
                queryProductDetails(rest, BillingClient.ProductType.SUBS, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult subsResult, List<ProductDetails> subsList) {
                        if (subsResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            // The in-app answer stands when subscriptions can't be queried.
                            queryProductDetail.onProductDetailsResponse(inappResult, found);
                            return;
                        }
                        if (subsList != null) {
                            found.addAll(subsList);
                        }
                        BillingResult result = inappResult.getResponseCode() == BillingClient.BillingResponseCode.OK ? inappResult : subsResult;
                        queryProductDetail.onProductDetailsResponse(result, found);
                    }
                });
            }
        });
    }

    private static void queryProductDetails(List<String> productIdList, String productType, ProductDetailsResponseListener listener) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String productId : productIdList) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(productType)
                    .build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
        billingClient.queryProductDetailsAsync(params, listener);
    }

    /**
     * Starts the purchase of the flow's product on the game activity, with the backend's order id
     * as obfuscated profile id, and keeps the flow for the result.
     */
    public static void addPayResultOvserver(BillingFlow billingFlow) {
        FNLog.d(Tag, "addPayResultOvserver >> orderid:" + billingFlow.getOrderid() + " order:" + billingFlow.getCPOrderInfo());
        payResultOvserver = billingFlow;
        ProductDetails productDetails = billingFlow.getProductDetails();
        BillingFlowParams.ProductDetailsParams.Builder detailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);
        // A subscription is bought through one of its offers.
        if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType())
                && productDetails.getSubscriptionOfferDetails() != null
                && !productDetails.getSubscriptionOfferDetails().isEmpty()) {
            detailsParams.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
        }
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(detailsParams.build());
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedProfileId(billingFlow.getOrderid())
                .build();
        Activity activity = FNContext.getInstance().getGameActivity();
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        FNLog.d(Tag, "launchBillingFlow: " + billingResult.getResponseCode() + "," + billingResult.getDebugMessage());
        // A flow that did not start has no later result of its own.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            sendPayResult(billingResult, null);
        }
    }

    private static void sendPayResult(BillingResult billingResult, List<Purchase> purchases) {
        BillingFlow ovserver = payResultOvserver;
        payResultOvserver = null;
        if (ovserver == null) {
            FNLog.w(Tag, "sendPayResult: no purchase waits for this result");
            return;
        }
        ovserver.onPurchasesUpdated(billingResult, purchases);
    }

    /**
     * Queries the owned purchases of the query's product type.
     */
    public static void addQueryPurchase(QueryGooglePlayPurchaseAsync queryPurchase) {
        FNLog.d(Tag, "addQueryPurchase: " + queryPurchase.getProductType());
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(queryPurchase.getProductType())
                .build();
        billingClient.queryPurchasesAsync(params, queryPurchase);
    }
}
