/*
 * Fetches the SDK info and copies it into shared state: FNContext.hasCustomerService and the
 * entrance config held by AiHhelpCnf. initController hands a callback to
 * FNMissions.addSdkInfoMission. If the request fails, customer service is switched off and the
 * entrances are left as they were. The single instance is created lazily by getInstance, without
 * locking.
 */
package com.fensatec.liboversea;

import com.fensatec.FNContext;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.conf.AiHhelpCnf;
import com.fensatec.missions.FNMissions;

import org.json.JSONObject;

/**
 * Fetches the SDK info the backend gives this app: whether customer service is offered and its
 * entrances.
 */
public class FNQueryInfo {

    private static final String TAG = "FNQueryInfo";

    private static FNQueryInfo instance;

    public static FNQueryInfo getInstance() {
        if (null == instance) {
            instance = new FNQueryInfo();
        }
        return instance;
    }

    private FNQueryInfo() {
    }

    public void initController() {
        FNLog.d(TAG, "initController");
        FNMissions.addSdkInfoMission(new IFNSysCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                FNLog.i(TAG, "initController >> sdk info:" + data);
                // optBoolean gives false when the key is missing, so an answer without
                // "customerService" also switches it off.
                FNContext.hasCustomerService = data.optBoolean("customerService");
                // optJSONObject gives null when "entrances" is absent or is not an object, and
                // that null is passed on as is.
                AiHhelpCnf.getInstance().setEntrances(data.optJSONObject("entrances"));
            }

            @Override
            public void onError(int code, String msg) {
                FNLog.e(TAG, "initController >> code:" + code + " msg:" + msg);
                FNContext.hasCustomerService = false;
            }
        });
    }
}
