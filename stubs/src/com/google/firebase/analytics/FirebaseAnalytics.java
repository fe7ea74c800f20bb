// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which is not served
// here. It keeps each logged event in order ("name" or "name{key=value, ...}") and writes it to
// logcat, so a run can read what the SDK reported. Only the members the SDK calls.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        String entry = name;
        if (params != null && !params.isEmpty()) {
            TreeMap<String, Object> sorted = new TreeMap<>();
            for (String key : params.keySet()) {
                sorted.put(key, params.get(key));
            }
            entry = name + sorted;
        }
        EVENTS.add(entry);
        Log.i(TAG, "logEvent " + entry);
    }

    /** The events logged so far, in order (stand-in only). */
    public static List<String> loggedEvents() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }

    /** Forgets the logged events (stand-in only). */
    public static void clearLoggedEvents() {
        EVENTS.clear();
    }
}
