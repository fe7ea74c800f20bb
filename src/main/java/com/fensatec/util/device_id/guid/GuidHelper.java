package com.fensatec.util.device_id.guid;

import android.app.Application;
import android.text.TextUtils;

import com.fensatec.common.data.SharedPreUtil;

import java.util.UUID;

/**
 * One random GUID per install, kept in the SDK's preferences ("fnGuid").
 */
public class GuidHelper {

    private static final String KEY_GUID = "fnGuid";
    private static final String PREFIX = "AND-";

    /** The install's GUID with the "AND-" (Android) prefix; created and saved on first use. */
    public static synchronized String getPrefixedGuid(Application app) {
        String guid = SharedPreUtil.getString(app, KEY_GUID, "");
        if (TextUtils.isEmpty(guid)) {
            guid = UUID.randomUUID().toString().replace("-", "");
            SharedPreUtil.putString(app, KEY_GUID, guid);
        }
        return PREFIX + guid;
    }
}
