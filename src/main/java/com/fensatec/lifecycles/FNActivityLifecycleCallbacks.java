/*
 * A lazily created singleton with double-checked locking on a volatile field. It keeps the current
 * main activity, meaning one whose class is the launcher class. Create and resume set
 * curMainActivity for such an activity. Destroy clears it only when the destroyed activity is the
 * one held. The launcher class name is looked up once and then cached.
 */
package com.fensatec.lifecycles;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.fensatec.common.log.FNLog;
import com.fensatec.help.LinkHelp;

/**
 * Tracks the current main activity (the app's launcher activity) for FNContext.getGameActivity(),
 * hands each activity's creation to FNLifecycleBroadcast with isMain, and hands the main
 * activity's launch intent to LinkHelp (deep links).
 */
public class FNActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "FNActivityLifecycle";

    private static volatile FNActivityLifecycleCallbacks smInstance;

    private Activity curMainActivity;
    /**
     * Stays null until a lookup succeeds, so a failed lookup is tried again on the next call.
     */
    private String launcherClassName;

    private FNActivityLifecycleCallbacks() {
    }

    public static FNActivityLifecycleCallbacks getInstance() {
        if (smInstance == null) {
            synchronized (FNActivityLifecycleCallbacks.class) {
                if (smInstance == null) {
                    smInstance = new FNActivityLifecycleCallbacks();
                }
            }
        }
        return smInstance;
    }

    /** The live main activity, null when there is none. */
    public Activity getCurMainActivity() {
        return curMainActivity;
    }

    /** True when the activity is the app's launcher activity. */
    public boolean isMainActivity(Activity activity) {
        if (activity == null) {
            return false;
        }
        if (launcherClassName == null) {
            Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
            if (launchIntent == null || launchIntent.getComponent() == null) {
                return false;
            }
            launcherClassName = launchIntent.getComponent().getClassName();
        }
        // Full class names are compared, so a subclass of the launcher activity does not count as
        // main.
        return launcherClassName.equals(activity.getClass().getName());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        boolean isMain = isMainActivity(activity);
        FNLog.d(TAG, "onActivityCreated >> " + activity.getClass().getSimpleName() + " isMain:" + isMain);
        if (isMain) {
            // Set before LinkHelp and the broadcast run, so anything that reads getCurMainActivity
            // during those calls gets this activity.
            curMainActivity = activity;
            LinkHelp.receiveIntent(activity, activity.getIntent());
        }
        // Every activity's creation is broadcast, not only the main one; isMain lets listeners
        // tell them apart.
        FNLifecycleBroadcast.getInstance().onActivityCreate(activity, savedInstanceState, isMain);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isMainActivity(activity)) {
            // Resume restores an older instance. For example: A is created, then B is created
            // (held is B), B is destroyed (held is null), and A resumes, so held is A again.
            curMainActivity = activity;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The identity check keeps a newer instance. If B replaced A and A is destroyed
        // afterwards, B stays held.
        if (activity == curMainActivity) {
            curMainActivity = null;
        }
    }
}
