// Stand-in for the Unity engine's UnityPlayer (the game engine is not served here):
// UnitySendMessage keeps each message sent to the game's GameObjects, in order, and logs it, so a
// run can read what reached the game.
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    private static final String TAG = "UnityPlayer";
    private static final List<String> MESSAGES = new ArrayList<>();

    public static void UnitySendMessage(String obj, String method, String msg) {
        String message = obj + "|" + method + "|" + msg;
        synchronized (MESSAGES) {
            MESSAGES.add(message);
        }
        Log.i(TAG, "UnitySendMessage " + message);
    }

    /** The messages sent so far, each "object|method|message", oldest first. */
    public static List<String> messages() {
        synchronized (MESSAGES) {
            return new ArrayList<>(MESSAGES);
        }
    }

    public static void clearMessages() {
        synchronized (MESSAGES) {
            MESSAGES.clear();
        }
    }
}
