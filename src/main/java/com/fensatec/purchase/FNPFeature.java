/*
 * Keeps one shared feature switch with its JSON payload and the player's local currency code.
 * Currency lookups fall back to "USD" while no non-empty code has been stored.
 */
package com.fensatec.purchase;

import android.text.TextUtils;

import com.fensatec.common.log.FNLog;

import org.json.JSONObject;

public class FNPFeature {

    private static final String TAG = "FNPFeature";

    public static final String DEFAULT_CURRENCY = "USD";

    private boolean mEnabled = false;
    private JSONObject jsonObject;
    private String localCurrencyCode;

    private FNPFeature() {
    }

    private static class SingletonHolder {
        private static final FNPFeature INSTANCE = new FNPFeature();
    }

    public static FNPFeature getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The flag and the payload are replaced together, so a disable call that passes null also
     * drops the old JSON.
     */
    public void setEnabled(boolean enabled, JSONObject object) {
        FNLog.d(TAG, "setEnabled >> enabled:" + enabled + " data:" + object);
        mEnabled = enabled;
        jsonObject = object;
    }


    public boolean isEnabled() {
        return mEnabled;
    }

    public JSONObject getInfo() {
        return jsonObject;
    }

    public void setLocalCurrencyCode(String currencyCode) {
        FNLog.d(TAG, "setLocalCurrencyCode >> currencyCode:" + currencyCode);
        localCurrencyCode = currencyCode;
    }

    /**
     * An empty or null code yields DEFAULT_CURRENCY. For example, after setLocalCurrencyCode("")
     * this returns "USD", and after "JPY" it returns "JPY".
     */
    public String getLocalCurrencyCode() {
        if (TextUtils.isEmpty(localCurrencyCode)) {
            return DEFAULT_CURRENCY;
        }
        return localCurrencyCode;
    }
}
