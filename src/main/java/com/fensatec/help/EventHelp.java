package com.fensatec.help;

import android.text.TextUtils;

import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the analytics event names the SDK reports.
 */
public class EventHelp {

    /**
     * Joins the non-empty parts with "_", then each extra entry (sorted by key) as "key_value":
     * ("FirstCharge", "", "1", null) gives "FirstCharge_1".
     */
    public static String getEventName(String event, String category, String value, Map<String, String> extra) {
        StringBuilder name = new StringBuilder();
        append(name, event);
        append(name, category);
        append(name, value);
        if (extra != null) {
            for (Map.Entry<String, String> entry : new TreeMap<>(extra).entrySet()) {
                append(name, entry.getKey());
                append(name, entry.getValue());
            }
        }
        return name.toString();
    }

    private static void append(StringBuilder name, String part) {
        if (TextUtils.isEmpty(part)) {
            return;
        }
        if (name.length() > 0) {
            name.append('_');
        }
        name.append(part);
    }
}
