/*
 * Wraps one private preferences file, "fn_sdk", fetched anew on each call. Reads return the given
 * default when a key is missing. Writes use apply, which updates memory at once and saves to disk
 * in the background without reporting failure.
 */
package com.fensatec.common.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preferences: one SharedPreferences file, "fn_sdk".
 */
public class SharedPreUtil {

    private static final String FILE_NAME = "fn_sdk";

    /**
     * Every helper goes through here, so each caller must pass a non-null context.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean containsKey(Context context, String key) {
        return getPreferences(context).contains(key);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Removing a key that is not present changes nothing.
     */
    public static void removeKey(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }
}
