package com.fensatec.util.Jsonutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object read by key. A text that is not a JSON object reads as an empty map.
 */
public class JsonMap {

    private final JSONObject json;

    private JsonMap(JSONObject json) {
        this.json = json;
    }

    public static JsonMap parse(String text) {
        if (text != null) {
            try {
                return new JsonMap(new JSONObject(text));
            } catch (JSONException ignored) {
                // not a JSON object: an empty map
            }
        }
        return new JsonMap(new JSONObject());
    }

    /** The int at key; -1 when the key is missing or holds no number, so it never reads as 0 (success). */
    public int getInt(String key) {
        return json.optInt(key, -1);
    }

    /** The string at key; "" when missing. */
    public String getString(String key) {
        return json.optString(key, "");
    }
}
