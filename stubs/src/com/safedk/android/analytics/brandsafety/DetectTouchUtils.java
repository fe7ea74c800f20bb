// Stand-in for SafeDK's DetectTouchUtils (the SafeDK SDK is not served here): logs and returns.
package com.safedk.android.analytics.brandsafety;

import android.util.Log;
import android.view.MotionEvent;

public class DetectTouchUtils {
    private static final String TAG = "SafeDK";

    public static void activityOnTouch(String sdkPackage, MotionEvent event) {
        Log.v(TAG, "activityOnTouch " + sdkPackage + " " + event);
    }
}
