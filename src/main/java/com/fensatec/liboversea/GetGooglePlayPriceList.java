/*
 * Construction registers with BillingClientManager as a set-up observer. When set-up finishes, the
 * object queues itself as a product query. The response becomes a map from product id to formatted
 * price, plus one currency code. Each response reaches the notifier once. A non-OK response gives
 * onResult(null, null).
 */
package com.fensatec.liboversea;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.fensatec.common.log.FNLog;
import com.fensatec.notifier.FNItemPriceNotifier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A one-shot query of the store's prices for a list of store product ids. Constructing it starts
 * the work; the notifier gets the formatted prices by product id and the store's currency code.
 */
public class GetGooglePlayPriceList implements BillingClientStateOvserver, QueryProductDetail {
    private static final String Tag = GetGooglePlayPriceList.class.getSimpleName();

    private final List<String> productIdList;
    private final FNItemPriceNotifier priceNotifier;
    private final BillingError billingError = new BillingError();

    public GetGooglePlayPriceList(List<String> productIdList, FNItemPriceNotifier priceNotifier) {
        this.productIdList = productIdList;
        this.priceNotifier = priceNotifier;
        // Both fields are assigned before this call, so they are already set whenever the manager
        // calls back.
        BillingClientManager.addBillingClientStateOvserver(this);
    }

    @Override
    public void onBillingSetupFinished() {
        FNLog.d(Tag, "onBillingSetupFinished");
        // The product query is queued only after set-up has finished, so the store is not asked
        // for products before then.
        BillingClientManager.addQueryProductDetail(this);
    }

    @Override
    public List<String> getProductIdList() {
        return productIdList;
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        FNLog.d(Tag, "onProductDetailsResponse: " + billingResult.getResponseCode() + "," + billingResult.getDebugMessage());
        billingError.Init(billingResult);
        // On an error the notifier gets null for both the map and the currency. Callers can tell
        // this apart from an empty map, which means success with no priced products.
        if (billingError.hasError()) {
            FNLog.e(Tag, "onProductDetailsResponse: " + billingError.getCode() + "," + billingError.getErrorMsg());
            priceNotifier.onResult(null, null);
            return;
        }

        Map<String, String> itemPriceMap = new HashMap<>();
        // The currency comes from the first product that has a price, and later products are not
        // compared with it. For example, A priced in USD and then B in EUR reports "USD".
        String currencyCode = null;
        for (ProductDetails productDetails : productDetailsList) {
            String formattedPrice;
            String priceCurrencyCode;
            ProductDetails.OneTimePurchaseOfferDetails oneTime = productDetails.getOneTimePurchaseOfferDetails();
            if (oneTime != null) {
                formattedPrice = oneTime.getFormattedPrice();
                priceCurrencyCode = oneTime.getPriceCurrencyCode();
            } else if (productDetails.getSubscriptionOfferDetails() != null
                    && !productDetails.getSubscriptionOfferDetails().isEmpty()) {
                // A subscription's price is the first pricing phase of its first offer.
                ProductDetails.PricingPhase phase = productDetails.getSubscriptionOfferDetails().get(0)
                        .getPricingPhases().getPricingPhaseList().get(0);
                formattedPrice = phase.getFormattedPrice();
                priceCurrencyCode = phase.getPriceCurrencyCode();
            } else {
                FNLog.w(Tag, "onProductDetailsResponse: no price for " + productDetails.getProductId());
                // A product with neither a one-time offer nor any subscription offer is left out
                // of the map, and the rest of the list is still reported.
                continue;
            }
            // put replaces an earlier entry, so a product id that appears twice keeps its last
            // price.
            itemPriceMap.put(productDetails.getProductId(), formattedPrice);
            if (currencyCode == null) {
                currencyCode = priceCurrencyCode;
            }
        }
        FNLog.d(Tag, "onProductDetailsResponse: " + itemPriceMap + " " + currencyCode);
        // If no product had a price, the map is empty and currencyCode is still null.
        priceNotifier.onResult(itemPriceMap, currencyCode);
    }
}
