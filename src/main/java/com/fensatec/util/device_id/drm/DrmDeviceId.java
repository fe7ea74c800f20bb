package com.fensatec.util.device_id.drm;

import android.media.MediaDrm;
import android.os.Build;

import com.fensatec.common.log.FNLog;

import java.util.UUID;

/**
 * The device's Widevine (MediaDrm) unique id, in hex.
 */
public class DrmDeviceId {

    private static final String TAG = "DrmDeviceId";

    private static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    /** The Widevine device id as lower-case hex, or "" when the device has none or it cannot be read. */
    public static String getDrmId() {
        MediaDrm mediaDrm = null;
        try {
            mediaDrm = new MediaDrm(WIDEVINE_UUID);
            byte[] id = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            if (id == null || id.length == 0) {
                return "";
            }
            StringBuilder hex = new StringBuilder(id.length * 2);
            for (byte b : id) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Throwable e) {
            FNLog.w(TAG, "getDrmId >> " + e);
            return "";
        } finally {
            if (mediaDrm != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    mediaDrm.close();
                } else {
                    mediaDrm.release();
                }
            }
        }
    }
}
