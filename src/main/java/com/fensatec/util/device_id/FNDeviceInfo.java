/*
 * Fills FNContext's static ANDROIDID and DeviceName from the system settings and Build fields. The
 * singleton holds no state of its own, so each init call only overwrites those shared fields.
 */
package com.fensatec.util.device_id;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;

/**
 * Reads the device facts FNContext keeps: the Android id and the device name.
 */
public class FNDeviceInfo {

    private static final String TAG = "FNDeviceInfo";

    private static volatile FNDeviceInfo smInstance;

    private FNDeviceInfo() {
    }

    public static FNDeviceInfo getInstance() {
        if (smInstance == null) {
            synchronized (FNDeviceInfo.class) {
                if (smInstance == null) {
                    smInstance = new FNDeviceInfo();
                }
            }
        }
        return smInstance;
    }

    public void init(Context context) {
        if (context == null) {
            FNLog.e(TAG, "init >> no context");
            return;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing Android id is stored as an empty string, never null.
        FNContext.ANDROIDID = androidId == null ? "" : androidId;
        // Joins manufacturer and model with one space.
        FNContext.DeviceName = Build.MANUFACTURER + " " + Build.MODEL;
        FNLog.d(TAG, "init >> ANDROIDID:" + FNContext.ANDROIDID + " DeviceName:" + FNContext.DeviceName);
    }
}
