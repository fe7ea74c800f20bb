package com.fensatec;

import com.fensatec.broadcast.IFNPlugin;
import com.fensatec.common.log.FNLog;
import com.fensatec.missions.FNDataMissions;

/**
 * Creates the analysis providers that are on the class path and adds them to FNContext as
 * plugins (FNLifecycleBroadcast hands them the events), and reports the game's events to the
 * backend, once each.
 */
public class FNAnalysis {

    private static final String TAG = "FNAnalysis";

    /** Provider classes, by name, so the core does not depend on their packages. */
    private static final String[] PROVIDER_CLASS_NAMES = {
            "com.fensatec.liboversea.OverseaProvider",
    };

    FNAnalysis() {
    }

    /** Adds each known provider whose class is present. */
    public void addProviderFromFactory() {
        for (String className : PROVIDER_CLASS_NAMES) {
            try {
                Class<?> clazz = Class.forName(className);
                Object provider = clazz.getConstructor(FNContext.class).newInstance(FNContext.getInstance());
                FNContext.getInstance().addPlugin((IFNPlugin) provider);
                FNLog.d(TAG, "addProviderFromFactory >> added " + className);
            } catch (ClassNotFoundException e) {
                FNLog.d(TAG, "addProviderFromFactory >> not present: " + className);
            } catch (Exception e) {
                FNLog.e(TAG, "addProviderFromFactory >> " + className + " failed: " + e);
            }
        }
    }

    public void onLoadingComplete() {
        report("loading_complete");
    }

    public void onPlayerLogin() {
        report("player_login");
    }

    public void onPlayerRegister() {
        report("player_register");
    }

    public void onPlayerLevelUp() {
        report("player_level_up");
    }

    public void onPlayerLogout() {
        report("player_logout");
    }

    private void report(String eventName) {
        FNLog.d(TAG, "report >> " + eventName);
        FNDataMissions.addEventMission(eventName);
    }
}
