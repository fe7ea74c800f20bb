// Stand-in for the Google Play store behind the Play Billing library (not served here): the
// products from billing/products.json (id, type, title, description, price, currency) and the
// purchases this device owns. The store is unpaid: nothing is owned and a purchase flow is
// cancelled. Only code in this package can add an owned purchase or set the next purchase; the
// tests do it from src/test. The game's backend consumes and acknowledges purchases here, as a game
// server does through Google's server API.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class StandInStore {
    private static final List<Purchase> owned = new ArrayList<>();
    private static Purchase nextPurchase;
    private static Map<String, JSONObject> catalog;

    private StandInStore() {
    }

    /** The device owns this purchase. */
    static synchronized void addOwnedPurchase(Purchase purchase) {
        owned.add(purchase);
    }

    /** The next purchase flow ends OK with this purchase. */
    static synchronized void setNextPurchase(Purchase purchase) {
        nextPurchase = purchase;
    }

    public static synchronized void reset() {
        owned.clear();
        nextPurchase = null;
    }

    static synchronized Purchase takeNextPurchase() {
        Purchase purchase = nextPurchase;
        nextPurchase = null;
        return purchase;
    }

    /** The catalog's product of this id and type, or null. */
    static synchronized JSONObject product(String productId, String type) {
        JSONObject product = catalog().get(productId);
        return product != null && (type == null || type.equals(product.optString("type"))) ? product : null;
    }

    static ProductDetails productDetails(JSONObject product) throws JSONException {
        JSONObject json = new JSONObject()
                .put("productId", product.getString("id"))
                .put("type", product.getString("type"));
        JSONObject price = new JSONObject()
                .put("formattedPrice", formattedPrice(product))
                .put("priceCurrencyCode", product.getString("currency"));
        if (BillingClient.ProductType.INAPP.equals(product.getString("type"))) {
            json.put("oneTimePurchaseOfferDetails", price);
        } else {
            // a subscription: one offer with one pricing phase at the catalog's price
            json.put("subscriptionOfferDetails", new JSONArray().put(new JSONObject()
                    .put("offerToken", product.getString("id") + ":base")
                    .put("pricingPhases", new JSONArray().put(price))));
        }
        return new ProductDetails(json.toString());
    }

    static SkuDetails skuDetails(JSONObject product) throws JSONException {
        return new SkuDetails(new JSONObject()
                .put("productId", product.getString("id"))
                .put("type", product.getString("type"))
                .put("title", product.getString("title"))
                .put("description", product.getString("description"))
                .put("price", formattedPrice(product))
                .toString());
    }

    static synchronized boolean owns(String productId) {
        for (Purchase purchase : owned) {
            if (purchase.getProducts().contains(productId)) {
                return true;
            }
        }
        return false;
    }

    /** Owned purchases whose product is of this type (a product not in the catalog counts as in-app). */
    static synchronized List<Purchase> ownedPurchases(String type) {
        List<Purchase> result = new ArrayList<>();
        for (Purchase purchase : owned) {
            List<String> products = purchase.getProducts();
            JSONObject product = products.isEmpty() ? null : catalog().get(products.get(0));
            String productType = product == null ? BillingClient.ProductType.INAPP : product.optString("type");
            if (productType.equals(type)) {
                result.add(purchase);
            }
        }
        return result;
    }

    /** Removes the owned purchase of this token; false when none is owned. */
    public static synchronized boolean consume(String purchaseToken) {
        Iterator<Purchase> it = owned.iterator();
        while (it.hasNext()) {
            if (it.next().getPurchaseToken().equals(purchaseToken)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /** Marks the owned purchase of this token acknowledged; false when none is owned. */
    public static synchronized boolean acknowledge(String purchaseToken) throws JSONException {
        for (int i = 0; i < owned.size(); i++) {
            Purchase purchase = owned.get(i);
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                String json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString();
                owned.set(i, new Purchase(json, purchase.getSignature()));
                return true;
            }
        }
        return false;
    }

    private static String formattedPrice(JSONObject product) throws JSONException {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(product.getString("currency")));
        return format.format(new BigDecimal(product.getString("price")));
    }

    private static Map<String, JSONObject> catalog() {
        if (catalog == null) {
            Map<String, JSONObject> products = new LinkedHashMap<>();
            try (InputStream in = StandInStore.class.getResourceAsStream("/billing/products.json")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONArray list = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                for (int i = 0; i < list.length(); i++) {
                    JSONObject product = list.getJSONObject(i);
                    products.put(product.getString("id"), product);
                }
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("billing/products.json cannot be read", e);
            }
            catalog = products;
        }
        return catalog;
    }
}
