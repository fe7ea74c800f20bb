package com.fensatec.missions;

/**
 * Result of a login, bind or pay-success mission: ret 0 is success, any other ret is the
 * backend's refusal (or -1 for a failed connection) with its message.
 */
public interface FNLoginHandler {
    void onLoginResult(int ret, String msg);
}
