package com.fensatec.util;

import com.fensatec.common.log.FNLog;

import org.json.JSONObject;

/**
 * Keeps the share info the backend gives at overseas init.
 */
public class ShareHelp {

    private static final String TAG = "ShareHelp";

    private static JSONObject shareInfo;

    public static void setShareInfo(JSONObject info) {
        FNLog.d(TAG, "setShareInfo >> " + info);
        shareInfo = info;
    }

    /** The share info last set, null before the backend answered. */
    public static JSONObject getShareInfo() {
        return shareInfo;
    }
}
