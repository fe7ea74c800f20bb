package com.fensatec.notifier;

/**
 * Login result callback, used both by the game and by the login channels.
 * A channel may report success with null userinfo; the login screen then fills it in.
 */
public interface FNLoginNotifier {

    void onSuccess(FNLoginUserinfo userinfo);

    void onCancel();

    /**
     * @param typeOrCode which login failed, or the backend's ret code as a string
     */
    void onFailed(String typeOrCode, String msg);
}
