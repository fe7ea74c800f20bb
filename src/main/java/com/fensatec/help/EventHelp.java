package com.fensatec.help;

import android.text.TextUtils;

import java.util.Map;

/**
 * Builds the analytics event names the SDK reports.
 */
public class EventHelp {

    /**
     * Joins the non-empty parts with "_": ("FirstCharge", "", "1", null) gives "FirstCharge_1".
     */
    public static String getEventName(String event, String category, String value, Map<String, String> extra) {
        StringBuilder name = new StringBuilder();
        append(name, event);
        append(name, category);
        append(name, value);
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
