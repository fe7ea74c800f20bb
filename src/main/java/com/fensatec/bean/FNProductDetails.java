/*
 * Mutable holder of one product's id, currency code, price and formatted price, filled field by
 * field through setters. It has no getters, so toString is the only way its values are read out.
 */
package com.fensatec.bean;

/**
 * A store product's price: the backend's price with the store's currency and formatted price.
 */
public class FNProductDetails {
    private String productId;
    private String priceCurrencyCode;
    private String price;
    private String formattedPrice;

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setFormattedPrice(String formattedPrice) {
        this.formattedPrice = formattedPrice;
    }

    @Override
    public String toString() {
        // Fields never set print as null.
        return "FNProductDetails{productId='" + productId + "', priceCurrencyCode='" + priceCurrencyCode
                + "', price='" + price + "', formattedPrice='" + formattedPrice + "'}";
    }
}
