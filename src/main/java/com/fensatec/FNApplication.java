package com.fensatec;

import android.app.Application;
import android.content.Context;

/**
 * The SDK's Application: keeps the application context for getAppContext() and starts FNContext
 * when the application is created.
 */
public class FNApplication extends Application {

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        appContext = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        FNContext.getInstance().onLifecycleApplicationCreate(this);
    }
}
