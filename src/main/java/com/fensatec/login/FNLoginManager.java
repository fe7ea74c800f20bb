package com.fensatec.login;

import com.fensatec.common.log.FNLog;
import com.fensatec.notifier.FNLoginNotifier;
import com.fensatec.protocol.IFNView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Keeps the login channels by type and the one login view (FNEntrance registers itself at
 * application create). The game's entry points set the
 * view's callback, then open the route: Login → login screen, Bind → bind screen, SwitchAccount →
 * switch screen.
 */
public class FNLoginManager {

    private static final String TAG = "FNLoginManager";

    private static final TreeMap<Integer, IFNChannelLogin> sChannels = new TreeMap<>();

    private static IFNView<FNLoginNotifier> sLoginView;

    private FNLoginManager() {
    }

    public static void registerLoginChannel(int type, IFNChannelLogin channel) {
        FNLog.d(TAG, "registerLoginChannel >> type:" + type);
        sChannels.put(type, channel);
    }

    public static void registerLoginView(IFNView<FNLoginNotifier> view) {
        FNLog.d(TAG, "registerLoginView >> view:" + view);
        sLoginView = view;
    }

    /**
     * @return the registered channel types, in ascending order
     */
    public static List<Integer> getLoginChannelTypes() {
        return new ArrayList<>(sChannels.keySet());
    }

    /**
     * @return the channel registered for type, or null when none is
     */
    public static IFNChannelLogin getLoginChannel(int type) {
        IFNChannelLogin channel = sChannels.get(type);
        return channel == null ? null : channel.getNewInstance();
    }

    /**
     * 登录: opens the login screen; the result goes to notifier.
     */
    public static void Login(FNLoginNotifier notifier) {
        FNLog.d(TAG, "Login");
        sLoginView.setLoginCallback(notifier);
        sLoginView.startLoginFragment();
    }

    /**
     * 绑定: opens the bind screen; the result goes to notifier.
     * @param isBeforeLogin whether the bind is asked before the player has logged in
     */
    public static void Bind(boolean isBeforeLogin, FNLoginNotifier notifier) {
        FNLog.d(TAG, "Bind >> isBeforeLogin:" + isBeforeLogin);
        sLoginView.setLoginCallback(notifier);
        sLoginView.startBindFragment(isBeforeLogin);
    }

    /**
     * 切换账号: opens the switch screen; the result goes to notifier.
     */
    public static void SwitchAccount(FNLoginNotifier notifier) {
        FNLog.d(TAG, "SwitchAccount");
        sLoginView.setLoginCallback(notifier);
        sLoginView.startSwitchFragment();
    }
}
