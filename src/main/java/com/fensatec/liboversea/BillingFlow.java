package com.fensatec.liboversea;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.fensatec.purchase.FNOrderInfo;

import java.util.List;

/**
 * A purchase started by BillingClientManager.addPayResultOvserver; its result comes back through
 * onPurchasesUpdated.
 */
public interface BillingFlow {

    ProductDetails getProductDetails();

    /** The backend's order id, sent to the store as the obfuscated profile id. */
    String getOrderid();

    FNOrderInfo getCPOrderInfo();

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
