package com.fensatec.liboversea;

import com.fensatec.common.log.FNLog;

/**
 * Google login hook called by OverseaProvider. No Google login channel is built (no code needs
 * one), so init and initClient only record that they ran; nothing is registered with
 * FNLoginManager.
 */
public class FNGoogleLogin {

    private static final String TAG = FNGoogleLogin.class.getSimpleName();

    private static FNGoogleLogin instance = null;

    private FNGoogleLogin() {
    }

    public static FNGoogleLogin getInstance() {
        if (instance == null) {
            instance = new FNGoogleLogin();
        }
        return instance;
    }

    /**
     * Called at application create and again at main-activity create.
     */
    public void init() {
        FNLog.d(TAG, "init >> no Google login channel to register");
    }

    /**
     * Called at main-activity create; there is no Google sign-in client to build.
     */
    public void initClient() {
        FNLog.d(TAG, "initClient >> no Google sign-in client");
    }
}
