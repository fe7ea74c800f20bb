package com.fensatec.liboversea;

import android.content.Intent;

import com.facebook.CallbackManager;
import com.fensatec.common.log.FNLog;

/**
 * Facebook share plumbing: the main activity creates the CallbackManager that activity results
 * are fed to.
 */
public class FNShare {

    private static final String TAG = "FNShare";

    private static volatile FNShare smInstance;

    private CallbackManager callbackManager;

    private FNShare() {
    }

    public static FNShare getInstance() {
        if (smInstance == null) {
            synchronized (FNShare.class) {
                if (smInstance == null) {
                    smInstance = new FNShare();
                }
            }
        }
        return smInstance;
    }

    /** Creates the Facebook CallbackManager (once). */
    public void initShareController() {
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
            FNLog.d(TAG, "initShareController >> callbackManager created");
        }
    }

    /** Feeds an activity result to the CallbackManager; false when there is none yet or Facebook did not take it. */
    public static boolean shareActivityResult(int requestCode, int resultCode, Intent data) {
        CallbackManager manager = getInstance().callbackManager;
        if (manager == null) {
            FNLog.d(TAG, "shareActivityResult >> no callbackManager");
            return false;
        }
        return manager.onActivityResult(requestCode, resultCode, data);
    }
}
