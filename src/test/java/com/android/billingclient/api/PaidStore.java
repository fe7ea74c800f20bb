package com.android.billingclient.api;

/** Tests only: what makes the stand-in store paid. */
public final class PaidStore {
    private PaidStore() {}

    /** The device owns this purchase. */
    public static void addOwnedPurchase(Purchase purchase) {
        StandInStore.addOwnedPurchase(purchase);
    }

    /** The next purchase flow ends OK with this purchase. */
    public static void setNextPurchase(Purchase purchase) {
        StandInStore.setNextPurchase(purchase);
    }
}
