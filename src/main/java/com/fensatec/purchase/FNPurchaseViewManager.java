/*
 * Decides at each call which of two pay paths an order takes. The order and callback go to
 * FayDeckActivity.start with the game activity when FNPFeature passes both checks, and otherwise
 * pass unchanged to FNPurchaseManager. The class holds no state of its own beyond the lazily
 * created instance.
 */
package com.fensatec.purchase;

import com.fensatec.FNContext;
import com.fensatec.callback.IFNCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.sdk.overseas.fay.FayDeckActivity;

/**
 * Chooses how an order is paid: the pay-method screen when the pay feature is on, else the
 * channels FNPurchaseManager.PayView tries.
 */
public class FNPurchaseViewManager {
    private static final String TAG = "FNPurchaseViewManager";

    private static FNPurchaseViewManager instance;

    public static FNPurchaseViewManager getInstance() {
        if (null == instance) {
            instance = new FNPurchaseViewManager();
        }
        return instance;
    }

    private FNPurchaseViewManager() {
    }

    public void PayView(FNOrderInfo orderInfo, IFNCallback<FNOrderResult> payCallback) {
        FNPFeature feature = FNPFeature.getInstance();
        FNLog.d(TAG, "PayView >> feature enabled:" + feature.isEnabled() + " orderInfo:" + orderInfo);
        // Both checks are needed: a feature switched on without info would leave the pay screen
        // nothing to build its view from, so the order falls back to the store channels.
        if (feature.isEnabled() && feature.getInfo() != null) {
            FayDeckActivity.start(FNContext.getInstance().getGameActivity(), orderInfo, payCallback);
            return;
        }
        FNPurchaseManager.getInstance().PayView(orderInfo, payCallback);
    }
}
