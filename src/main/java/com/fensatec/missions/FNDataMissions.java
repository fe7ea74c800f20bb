package com.fensatec.missions;

import com.fensatec.common.log.FNLog;

import java.util.LinkedHashMap;
import java.util.Map;

/** Data reports to the backend (purchase steps, events); fire and forget. */
public class FNDataMissions {

    private static final String TAG = "FNDataMissions";

    /** One purchase step: its number, the pid / order id / count it concerns, flag 1 ok, 0 failed. */
    public static void addPurchaseStepMission(int step, String id, int flag) {
        FNLog.d(TAG, "addPurchaseStepMission >> step:" + step + " id:" + id + " flag:" + flag);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("step", String.valueOf(step));
        fields.put("id", id);
        fields.put("flag", String.valueOf(flag));
        FNMissionClient.post("/report/purchase_step", fields, null);
    }

    public static void addEventMission(String eventName) {
        FNLog.d(TAG, "addEventMission >> eventName:" + eventName);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("event", eventName);
        FNMissionClient.post("/report/event", fields, null);
    }
}
