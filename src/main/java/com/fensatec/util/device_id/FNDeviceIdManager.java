package com.fensatec.util.device_id;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.fensatec.FNContext;
import com.fensatec.callback.IFNCompleteCallback;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gathers the device ids: the registered handlers (e.g. "GpsAdid") each add theirs, and the SDK's
 * own ids (DRM id, GUID, Android id) are added as well. When every handler is done, the SDK device
 * id is saved once per install ("fnDeviceId": the DRM id, else the advertising id, else the GUID)
 * and the caller is told.
 */
public class FNDeviceIdManager {

    private static final String TAG = "FNDeviceIdManager";

    private static final String TYPE_DRM_ID = "DrmId";
    private static final String TYPE_GUID = "Guid";
    private static final String TYPE_ANDROID_ID = "AndroidId";
    private static final String TYPE_GPS_ADID = "GpsAdid";

    private static final Map<String, IDeviceIdHandler> smHandlers =
            Collections.synchronizedMap(new LinkedHashMap<String, IDeviceIdHandler>());

    private static volatile FNDeviceIdManager smInstance;

    private final Map<String, String> deviceIds = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    private FNDeviceIdManager() {
    }

    public static FNDeviceIdManager getInstance() {
        if (smInstance == null) {
            synchronized (FNDeviceIdManager.class) {
                if (smInstance == null) {
                    smInstance = new FNDeviceIdManager();
                }
            }
        }
        return smInstance;
    }

    /** Registers the handler for a type of device id; a later one for the same type replaces it. */
    public static void registerDeviceHandler(String type, IDeviceIdHandler handler) {
        FNLog.d(TAG, "registerDeviceHandler >> type:" + type);
        smHandlers.put(type, handler);
    }

    /** Keeps the id of a type; empty ids are not kept. */
    public void addDeviceId(String type, String id) {
        FNLog.d(TAG, "addDeviceId >> type:" + type + " id:" + id);
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(id)) {
            return;
        }
        deviceIds.put(type, id);
    }

    /** The ids gathered so far, by type. */
    public Map<String, String> getDeviceIds() {
        synchronized (deviceIds) {
            return new LinkedHashMap<>(deviceIds);
        }
    }

    /**
     * Runs every registered handler on FNContext's background thread and calls callback.Done()
     * once all of them are done. The work is queued through the main thread first, so it starts
     * only after the Application's onCreate has returned and handlers registered there are seen.
     */
    public void initDeviceId(final IFNCompleteCallback callback) {
        final FNContext fnContext = FNContext.getInstance();
        final Handler bgHandler = fnContext.getBgThreadHandler();
        fnContext.getUiThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                bgHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        gather(fnContext, bgHandler, callback);
                    }
                });
            }
        });
    }

    private void gather(final FNContext fnContext, final Handler bgHandler, final IFNCompleteCallback callback) {
        // Each gathering starts afresh.
        deviceIds.clear();
        addDeviceId(TYPE_DRM_ID, FNContext.drmid);
        addDeviceId(TYPE_GUID, FNContext.guid);
        addDeviceId(TYPE_ANDROID_ID, FNContext.ANDROIDID);

        final List<Map.Entry<String, IDeviceIdHandler>> handlers;
        synchronized (smHandlers) {
            handlers = new ArrayList<>(smHandlers.entrySet());
        }
        final Runnable finish = new Runnable() {
            @Override
            public void run() {
                saveFnDeviceId(fnContext.getApplicationContext());
                FNLog.d(TAG, "initDeviceId >> done, ids:" + getDeviceIds());
                if (callback != null) {
                    callback.Done();
                }
            }
        };
        if (handlers.isEmpty()) {
            finish.run();
            return;
        }
        final AtomicInteger remaining = new AtomicInteger(handlers.size());
        for (Map.Entry<String, IDeviceIdHandler> entry : handlers) {
            entry.getValue().getDeviceId(new IFNCompleteCallback() {
                @Override
                public void Done() {
                    // The last handler to finish, on whichever thread, ends the gathering.
                    if (remaining.decrementAndGet() == 0) {
                        bgHandler.post(finish);
                    }
                }
            });
        }
    }

    private void saveFnDeviceId(Context context) {
        if (context == null || SharedPreUtil.containsKey(context, "fnDeviceId")) {
            return;
        }
        Map<String, String> ids = getDeviceIds();
        String fnDeviceId = ids.get(TYPE_DRM_ID);
        if (TextUtils.isEmpty(fnDeviceId)) {
            fnDeviceId = ids.get(TYPE_GPS_ADID);
        }
        if (TextUtils.isEmpty(fnDeviceId)) {
            fnDeviceId = ids.get(TYPE_GUID);
        }
        if (!TextUtils.isEmpty(fnDeviceId)) {
            SharedPreUtil.putString(context, "fnDeviceId", fnDeviceId);
        }
    }
}
