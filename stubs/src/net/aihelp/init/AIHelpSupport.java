// Stand-in for the AIHelp customer-service SDK (net.aihelp.init.AIHelpSupport), which is not
// served here. Opening the service is recorded ("entranceId|customData") and logged instead of
// showing the service's screen. Only the members the SDK calls.
package net.aihelp.init;

import android.util.Log;

import net.aihelp.config.UserConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AIHelpSupport {

    private static final String TAG = "AIHelpSupport";
    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());
    private static String customData = "";

    public static void updateUserInfo(UserConfig config) {
        customData = config == null ? "" : config.getCustomData();
    }

    public static void show(String entranceId) {
        String entry = entranceId + "|" + customData;
        REQUESTS.add(entry);
        Log.i(TAG, "show " + entry);
    }

    /** The shown entrances so far, in order (stand-in only). */
    public static List<String> requests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }

    /** Forgets the recorded requests (stand-in only). */
    public static void clearRequests() {
        REQUESTS.clear();
        customData = "";
    }
}
