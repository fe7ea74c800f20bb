/*
 * Queues a backend update check through FNMissions and only logs the answer: on success the
 * hasUpdate flag and the whole JSON, on error the code and message. Nothing else acts on the
 * result.
 */
package com.fensatec;

import com.fensatec.callback.IFNSysCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.missions.FNMissions;

import org.json.JSONObject;

/**
 * Asks the backend whether a newer version of the app exists and logs the answer.
 */
public class FNAppUpdate {

    private static final String TAG = "FNAppUpdate";

    public static void checkUpdate() {
        FNLog.d(TAG, "checkUpdate >>");
        FNMissions.addCheckUpdateMission(new IFNSysCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                // optBoolean yields false when the answer lacks hasUpdate or its value cannot be
                // read as a boolean.
                boolean hasUpdate = data.optBoolean("hasUpdate");
                FNLog.i(TAG, "checkUpdate >> hasUpdate:" + hasUpdate + " answer:" + data);
            }

            @Override
            public void onError(int code, String msg) {
                FNLog.w(TAG, "checkUpdate >> error code:" + code + " msg:" + msg);
            }
        });
    }
}
