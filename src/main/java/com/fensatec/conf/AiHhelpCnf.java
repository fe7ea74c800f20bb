package com.fensatec.conf;

import com.fensatec.common.log.FNLog;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The customer-service entrances the backend's SDK info names, by place ("pay", ...).
 */
public class AiHhelpCnf {

    private static final String TAG = "AiHhelpCnf";

    private static AiHhelpCnf instance;

    private final ConcurrentHashMap<String, String> entrances = new ConcurrentHashMap<>();

    public static AiHhelpCnf getInstance() {
        if (null == instance) {
            instance = new AiHhelpCnf();
        }
        return instance;
    }

    private AiHhelpCnf() {
    }

    /** Replaces the entrances with the given ones; null clears them. */
    public void setEntrances(JSONObject object) {
        FNLog.d(TAG, "setEntrances >> " + object);
        entrances.clear();
        if (object == null) {
            return;
        }
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            entrances.put(key, object.optString(key));
        }
    }

    /** The entrance for the place, "" when the backend named none. */
    public String getEntrance(String place) {
        String entrance = entrances.get(place);
        return entrance == null ? "" : entrance;
    }
}
