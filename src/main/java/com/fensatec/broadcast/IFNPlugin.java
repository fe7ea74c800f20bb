package com.fensatec.broadcast;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fensatec.purchase.FNOrderResult;

/**
 * A part of the SDK that FNLifecycleBroadcast hands every lifecycle, game and pay event to.
 * Plugins are kept in FNContext (addPlugin drops duplicates by equals).
 */
public interface IFNPlugin {
    void onLifecycleApplicationCreate();

    void onActivityCreate(Activity activity, Bundle savedInstanceState, boolean isMain);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data, boolean isMain);

    void onActivityNewIntent(Activity activity, Intent intent, boolean isMain);

    void onPrivacyAuthorization(boolean granted);

    void onLoadingComplete();

    void onCreateRole();

    void onPlayerLogin();

    void onPlayerRegister();

    void onPlayerLevelUp();

    void onPlayerLogout();

    void onSettle(FNOrderResult orderResult);

    void onPayCanceled(FNOrderResult orderResult);

    void onPayFail(FNOrderResult orderResult);
}
