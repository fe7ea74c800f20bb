package com.fensatec.liboversea;

import com.fensatec.common.log.FNLog;

/**
 * Account login hook called by OverseaProvider at main-activity create. No account login channel
 * or screen is built (no code needs one), so init only records that it ran.
 */
public class FNAccountLogin {

    private static final String TAG = FNAccountLogin.class.getSimpleName();

    private static FNAccountLogin instance = null;

    private FNAccountLogin() {
    }

    public static FNAccountLogin getInstance() {
        if (instance == null) {
            instance = new FNAccountLogin();
        }
        return instance;
    }

    public void init() {
        FNLog.d(TAG, "init >> no account login channel to register");
    }
}
