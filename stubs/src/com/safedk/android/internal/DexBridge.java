// Stand-in for SafeDK's DexBridge (the SafeDK SDK is not served here): logs and returns.
package com.safedk.android.internal;

import android.app.Application;
import android.util.Log;

public class DexBridge {
    private static final String TAG = "SafeDK";

    public static void appClassOnCreateBefore(Application application) {
        Log.d(TAG, "appClassOnCreateBefore " + application.getClass().getName());
    }
}
