/*
 * Extends FNUnityApplication and, after its onCreate, registers a "GpsAdid" device ID handler with
 * FNDeviceIdManager. Each request starts a new thread that reads the advertising ID through
 * AdvertisingIdClient and adds it to FNDeviceIdManager. When ad tracking is not limited, it also
 * stores the ID and, if "ztDeviceId" is already stored, queues a sync mission. The callback's Done
 * runs on both success and failure.
 */
package com.fensatec.game.sdk.slots;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.fensatec.callback.IFNCompleteCallback;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.missions.FNMissions;
import com.fensatec.util.device_id.FNDeviceIdManager;
import com.fensatec.util.device_id.IDeviceIdHandler;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class SlotsApplication extends com.fensatec.game.sdk.FNUnityApplication {

    private static final String TAG = "SlotsApplication";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        // Parent setup runs first, so FNApplication is initialized before the handler is
        // registered.
        super.onCreate();

        // 注册GpsAdid类型的设备ID获取方式，在子线程中获取
        FNDeviceIdManager.registerDeviceHandler("GpsAdid", new IDeviceIdHandler() {
            @Override
            public void getDeviceId(IFNCompleteCallback callback) {
                // Every request starts a fresh thread, because the advertising ID lookup blocks
                // and must stay off the main thread.
                new Thread(() -> getGoogleAdId(SlotsApplication.this, callback)).start();
            }
        });
    }

    /**
     * 获取谷歌广告ID
     *
     * @attention 请在线程中调用，因为可能会在该函数中阻塞 防止ANR
     */
    private void getGoogleAdId(Context context, IFNCompleteCallback callback) {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            String id = info.getId();
            // Added even when limit ad tracking is on; only storing and syncing depend on that
            // flag.
            FNDeviceIdManager.getInstance().addDeviceId("GpsAdid", id);
            if (!info.isLimitAdTrackingEnabled()) {
                SharedPreUtil.putString(context, "GpsAdid", id);
                Log.d(TAG, "getAdIdAsync >> gpsAdid:" + id);

                // 如果已经有中台设备Id，再添加一个同步设备Id的任务
                if (SharedPreUtil.containsKey(context, "ztDeviceId")) {
                    FNMissions.addSyncDeviceIdMission(id);
                }
            }
        } catch (Exception e) {
            // Any failure, including the ID lookup itself, is only logged, and no ID is added.
            FNLog.e(TAG, "getAdID" + e.getMessage());
        } finally {
            if (callback != null) {
                // Being in finally, Done runs once per request whether the lookup worked or not,
                // so callers waiting on it are not left hanging.
                callback.Done();
            }
        }
    }
}
