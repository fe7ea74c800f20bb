package com.fensatec.liboversea;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import java.util.List;

/**
 * A product query run by BillingClientManager.addQueryProductDetail.
 */
public interface QueryProductDetail {

    /** Store product ids to query. */
    List<String> getProductIdList();

    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
