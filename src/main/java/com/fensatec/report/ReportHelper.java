/*
 * Builds an insertion-ordered field map for each step event and hands it to FNMissionClient.post
 * with a null callback, so the caller receives no result. The two-argument form delegates with a
 * null detail.
 */
package com.fensatec.report;

import com.fensatec.common.log.FNLog;
import com.fensatec.missions.FNMissionClient;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Login step events (step and login channel, with an error detail when there is one), posted to
 * the backend's /report/step; fire and forget.
 */
public class ReportHelper {

    private static final String TAG = "ReportHelper";

    private static volatile ReportHelper instance;

    private ReportHelper() {
    }

    /**
     * The volatile field plus the second null check inside the lock lets concurrent first calls
     * end up sharing one instance.
     */
    public static ReportHelper getInstance() {
        if (instance == null) {
            synchronized (ReportHelper.class) {
                if (instance == null) {
                    instance = new ReportHelper();
                }
            }
        }
        return instance;
    }

    public void addStepEvent(int step, int channel) {
        addStepEvent(step, channel, null);
    }

    public void addStepEvent(int step, int channel, String detail) {
        FNLog.d(TAG, "addStepEvent >> step:" + step + " channel:" + channel + " detail:" + detail);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("step", String.valueOf(step));
        fields.put("channel", String.valueOf(channel));
        // A null detail leaves the key out of the posted fields rather than sending an empty
        // value.
        if (detail != null) {
            fields.put("detail", detail);
        }
        FNMissionClient.post("/report/step", fields, null);
    }
}
