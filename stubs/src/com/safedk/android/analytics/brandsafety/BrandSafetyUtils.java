// Stand-in for SafeDK's BrandSafetyUtils (the SafeDK SDK is not served here): logs and returns.
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;
import android.util.Log;

public class BrandSafetyUtils {
    private static final String TAG = "SafeDK";

    public static void detectAdClick(Intent intent, String sdkPackage) {
        Log.d(TAG, "detectAdClick " + sdkPackage + " " + intent);
    }
}
