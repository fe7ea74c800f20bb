package com.fensatec;

import android.content.Context;

import com.fensatec.common.data.SharedPreUtil;

/**
 * The install's attribution (Adjust) id as stored under "adjustId"; no attribution SDK is
 * bundled, so it is whatever was stored, "" when none.
 */
public class FNAdjustInfo {

    public static String getAdjustId() {
        Context context = FNContext.getInstance().getApplicationContext();
        if (context == null) {
            return "";
        }
        return SharedPreUtil.getString(context, "adjustId", "");
    }
}
