package com.fensatec.login;

import com.fensatec.notifier.FNLoginNotifier;

/**
 * A login channel (e.g. Facebook, type 6), registered with FNLoginManager.registerLoginChannel.
 */
public interface IFNChannelLogin {

    IFNChannelLogin getNewInstance();

    void Login(FNLoginNotifier loginNotifier);

    void Bind(FNLoginNotifier loginNotifier);

    /**
     * Forgets the channel's cached credentials, so the next Login authorises again.
     */
    void clearCache();
}
