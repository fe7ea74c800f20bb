/*
 * Gives analysis providers a default IFNPlugin in which every lifecycle, game and pay hook only
 * writes a verbose log line. A subclass overrides just the hooks it acts on, and the rest still
 * leave a trace. All hooks go through the private log helper under one tag.
 */
package com.fensatec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fensatec.broadcast.IFNPlugin;
import com.fensatec.common.log.FNLog;
import com.fensatec.purchase.FNOrderResult;

/**
 * Base of the analysis providers FNAnalysis creates. Every hook logs the event; a provider
 * overrides the ones it acts on.
 */
public class BaseAnalysisProvider implements IFNPlugin {

    private static final String TAG = "BaseAnalysisProvider";

    /**
     * The context is taken but not stored. The parameter must stay, because FNAnalysis creates
     * providers reflectively through a constructor with exactly one FNContext argument.
     */
    public BaseAnalysisProvider(FNContext context) {
    }

    private void log(String event) {
        // getClass() gives the runtime subclass, so for a subclass named Foo an onPlayerLogin call
        // logs "Foo onPlayerLogin" rather than the base class name.
        FNLog.v(TAG, getClass().getSimpleName() + " " + event);
    }

    @Override
    public void onLifecycleApplicationCreate() {
        log("onLifecycleApplicationCreate");
    }

    @Override
    public void onActivityCreate(Activity activity, Bundle savedInstanceState, boolean isMain) {
        log("onActivityCreate isMain:" + isMain);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data, boolean isMain) {
        log("onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
    }

    @Override
    public void onActivityNewIntent(Activity activity, Intent intent, boolean isMain) {
        log("onActivityNewIntent isMain:" + isMain);
    }

    @Override
    public void onPrivacyAuthorization(boolean granted) {
        log("onPrivacyAuthorization granted:" + granted);
    }

    @Override
    public void onLoadingComplete() {
        log("onLoadingComplete");
    }

    @Override
    public void onCreateRole() {
        log("onCreateRole");
    }

    @Override
    public void onPlayerLogin() {
        log("onPlayerLogin");
    }

    @Override
    public void onPlayerRegister() {
        log("onPlayerRegister");
    }

    @Override
    public void onPlayerLevelUp() {
        log("onPlayerLevelUp");
    }

    @Override
    public void onPlayerLogout() {
        log("onPlayerLogout");
    }

    @Override
    public void onSettle(FNOrderResult orderResult) {
        // The order result itself is not logged here, only the event name.
        log("onSettle");
    }

    @Override
    public void onPayCanceled(FNOrderResult orderResult) {
        log("onPayCanceled");
    }

    @Override
    public void onPayFail(FNOrderResult orderResult) {
        log("onPayFail");
    }
}
