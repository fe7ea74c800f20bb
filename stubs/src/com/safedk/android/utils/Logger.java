// Stand-in for SafeDK's Logger (the SafeDK SDK is not served here): logs and returns.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "SafeDK";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
