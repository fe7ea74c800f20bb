/*
 * Application subclass of FNApplication whose onCreate logs through the SafeDK Logger and calls
 * DexBridge.appClassOnCreateBefore first, and only then runs FNApplication.onCreate through the
 * static helper and the private super$onCreate method.
 */
package com.fensatec.game.sdk;

import android.content.Context;

import com.fensatec.FNApplication;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

/**
 *  <b>Unity的Application对象</b>
 *
 */
public class FNUnityApplication extends FNApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Static route to super$onCreate, so the parent onCreate runs after the DexBridge call.
     */
    public static void safedk_FNUnityApplication_onCreate_499452807b746d55f14b03510c7fd226(FNUnityApplication p0) {
        p0.super$onCreate();
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/fensatec/game/sdk/FNUnityApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        safedk_FNUnityApplication_onCreate_499452807b746d55f14b03510c7fd226(this);
    }

    private void super$onCreate() {
        super.onCreate();
    }
}
