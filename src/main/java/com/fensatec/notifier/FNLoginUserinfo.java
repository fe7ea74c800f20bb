package com.fensatec.notifier;

/**
 * The logged-in user as the game receives it on login success.
 */
public class FNLoginUserinfo {

    public final String FnUid;
    public final int LoginType;

    public FNLoginUserinfo(String fnUid, int loginType) {
        this.FnUid = fnUid;
        this.LoginType = loginType;
    }
}
