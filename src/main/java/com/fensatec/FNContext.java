/*
 * Holds the SDK's process-wide state in one lazily created singleton: channel and attribution
 * strings, privacy flags, device identifiers, the plugin list, a background HandlerThread handler
 * and a main-looper handler. Startup runs through onLifecycleApplicationCreate, which stores the
 * Application and decides whether this is a first open. In the main process it then registers
 * activity callbacks, reads ids and metadata, adds analysis providers and broadcasts the create
 * event, and sets up device info at once unless privacy gating is on. Game events go to
 * FNLifecycleBroadcast, and all but role creation also go to FNAnalysis.
 */
package com.fensatec;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import androidx.lifecycle.LifecycleObserver;

import com.fensatec.bean.FNProductDetails;
import com.fensatec.broadcast.IFNPlugin;
import com.fensatec.callback.IFNCompleteCallback;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.common.data.ChannelUtil;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.conf.GameConf;
import com.fensatec.lifecycles.FNActivityLifecycleCallbacks;
import com.fensatec.lifecycles.FNLifecycleBroadcast;
import com.fensatec.missions.FNMissions;
import com.fensatec.purchase.FNPurchaseManager;
import com.fensatec.user.FNRoleinfo;
import com.fensatec.user.FNUserinfo;
import com.fensatec.util.FNUtils;
import com.fensatec.util.ProcessUtil;
import com.fensatec.util.ShareHelp;
import com.fensatec.util.device_id.FNDeviceIdManager;
import com.fensatec.util.device_id.FNDeviceInfo;
import com.fensatec.util.device_id.drm.DrmDeviceId;
import com.fensatec.util.device_id.guid.GuidHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class FNContext implements LifecycleObserver {


    /**
     * Static, so it is shared by every instance. When it is false at application create,
     * initDeviceInfo runs immediately; otherwise device-info setup waits for a later explicit
     * call.
     */
    private static boolean isPrivacyEnabled = false;

    /**
     * Couples two static flags: enabling privacy gating sets agreePrivacy to false, and disabling
     * it sets agreePrivacy to true. It changes startup only if called before
     * onLifecycleApplicationCreate, because that is where isPrivacyEnabled is read.
     */
    public void setPrivacyEnabled(boolean enabled) {
        isPrivacyEnabled = enabled;
        agreePrivacy = !enabled;
    }


    /**
     * An empty main channel yields "" whatever the sub channel is. For example, FN_CHANNEL_ID 12
     * with FN_SUB_CHANNEL_ID 3 gives "12-3", and a missing sub channel gives just "12".
     */
    public static String getAppChannel(){
        String sChannelId = FNUtils.getApplicationMetaData("FN_CHANNEL_ID");
        if (TextUtils.isEmpty(sChannelId)) {
            return "";
        }
        String subChannelId = FNUtils.getApplicationMetaData("FN_SUB_CHANNEL_ID");
        if (TextUtils.isEmpty(subChannelId)) {
            return sChannelId;
        }
        return sChannelId + '-' + subChannelId;
    }


    /**
     * Returns only the sub-channel metadata, mapping a null or empty value to "" so callers never
     * get null.
     */
    public static String getFnPackageId() {
        String subChannelId = FNUtils.getApplicationMetaData("FN_SUB_CHANNEL_ID");
        if (TextUtils.isEmpty(subChannelId)) {
            return "";
        }
        return subChannelId;
    }

    public static String channelSubPackageId = "";

    /**
     * A non-empty channelSubPackageId set from outside takes priority. Otherwise the Walle channel
     * is read from the application context on every call, with null or empty mapped to "". The
     * application context stays null until onLifecycleApplicationCreate has run.
     */
    public static String getChannelSubPackageId() {
        if(TextUtils.isEmpty(channelSubPackageId)){
            String sChannelSubPackageId = ChannelUtil.getWalleChannel(getInstance().getApplicationContext());
            if (TextUtils.isEmpty(sChannelSubPackageId)) {
                return "";
            }
            return sChannelSubPackageId;
        }
        return channelSubPackageId;
    }

    private static String adClickId = ""; //用户点击的广告id

    /**
     * Null or empty tokens are ignored, so an empty value never clears an earlier click id.
     */
    public static void setAdClickId(String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        adClickId = token;
    }

    public static String getAdClickId() {
        return adClickId;
    }


    private String pushInfo = "";
    /**
     * The first non-empty value wins. Once pushInfo holds text, later calls are ignored, and null
     * or empty input never overwrites it.
     */
    public void setPushInfo(String pushStar)
    {
        FNLog.d(TAG, "setPushInfo >> pushStar:" + pushStar);
        if (TextUtils.isEmpty(pushStar)) {
            return;
        }
        if(!TextUtils.isEmpty(pushInfo))
        {
            return;
        }
        pushInfo = pushStar;
        FNLog.i(TAG, "setPushInfo >> pushInfo:" +  pushInfo);
    }
    public String getPushInfo() {
        FNLog.d(TAG, "getPushInfo >> pushInfo:" +  pushInfo);
       return pushInfo;
    }


    private String adSourceName = "";
    public void setAdSourceName(String adSourceName) {
        FNLog.d(TAG, "setAdSourceName >> adSourceName:" +  adSourceName);
        this.adSourceName = adSourceName;
    }
    public String getAdSourceName() {
        FNLog.d(TAG, "getAdSourceName >> adSourceName:" +  adSourceName);
        return adSourceName;
    }




    private String deeplinkQuery = "";//用户从deepLink进入时的query参数

    public void setDeeplinkQuery(String deeplinkQuery) {
        FNLog.d(TAG, "setDeeplinkQuery >> deeplinkQuery:" +  deeplinkQuery);
        this.deeplinkQuery = deeplinkQuery;
    }

    public String getDeeplinkQuery() {
        FNLog.d(TAG, "getDeeplinkQuery >> deeplinkQuery:" +  deeplinkQuery);
        return deeplinkQuery;
    }


    /**
     * Stays null until addSdkInfo adds the first key.
     */
    private HashMap<String, Object> sdkInfo;

    /**
     * A repeated key replaces the earlier value, as HashMap.put does.
     */
    public void addSdkInfo(String key, Object info) {
        FNLog.d(TAG, "addSdkInfo >> key:" + key + " value:" + info);
        if (sdkInfo == null) {
            sdkInfo = new HashMap<>();
        }
        try
        {
            sdkInfo.put(key, info);
        }
        catch (Exception e)
        {
            FNLog.e(TAG, "addSdkInfo >> exception:" + e.getMessage());
        }
    }

    /**
     * Before any addSdkInfo call, this returns a fresh empty map that is not stored, so entries
     * put into it are not kept. After that call, it returns the stored map itself.
     */
    public HashMap<String, Object> getSdkInfo() {
        FNLog.d(TAG, "getSdkInfo >>");
        if(sdkInfo == null) {
            return new HashMap<>();
        }
        return sdkInfo;
    }

    /**
     * True only when the config requires real-name verification and that verification has not been
     * completed yet.
     */
    public static boolean isNeedShowRealName() {
        return GameConf.needRealName && !GameConf.isRealNamed;
    }

    public static boolean is_emulator = false;
    public static boolean sdkCheckPrivacy;
    public static boolean isLoginCbHolded = false;
    public static boolean isDebug;//是否是DEBUG包
    public static String drmid;


    public static boolean hasCustomerService;
    public static String adjustId;

    public static boolean isCheckPrivacy;
    public static boolean isReadPrivacy;
    /**
     * Defaults to true. setPrivacyEnabled sets it to the inverse of the privacy flag.
     */
    public static boolean agreePrivacy = true;
    public static String IMEI = "";
    public static String ANDROIDID = "";
    public static String MAC1 = "";
    public static String MAC2 = "";
    public static String IPV6 = "";
    public static String guid;
    public static String cnAdid;
    public static String DeviceName = "";
    public static int protect;
    private final FNAnalysis analysis;

    /**
     * Fills drmid from DrmDeviceId when it is null or empty. In a non-main process, startup
     * returns before assigning drmid, so the first call here does the lookup.
     */
    public static String getDeviceId() {
        if (drmid == null || drmid.isEmpty()) {
            drmid = DrmDeviceId.getDrmId();
        }
        return drmid;
    }

    private static FNContext smInstance = null;
    /**
     * Posts to the worker thread started in the constructor; destroy stops its looper.
     */
    private final Handler bgThreadHandler;
    private final Handler uiThreadHandler;
    private static final String TAG = "FNContext";
    private Application application;
    private boolean isInitialized;
    /**
     * Set by checkIsNewDevice during application create, and can be overwritten through
     * setIsNewDevice.
     */
    private boolean isFirstOpen = false;

    public boolean getIsFirstOpen() {
        return this.isFirstOpen;
    }

    /**
     * Private, so instances come only from getInstance. The worker thread starts here, before any
     * init, so the background handler is usable as soon as the singleton exists. The first posted
     * task only logs that the thread runs.
     */
    private FNContext() {
        HandlerThread handlerThread = new HandlerThread("FNAnalysisWorkerThread");
        handlerThread.start();
        bgThreadHandler = new Handler(handlerThread.getLooper());
        uiThreadHandler = new Handler(Looper.getMainLooper());
        bgThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                FNLog.d(TAG, "FNContext background thread started");
            }
        });
        this.analysis = new FNAnalysis();
        FNLog.d(TAG, "FNContext Singleton instance created");
    }

    /**
     * quitSafely lets messages already due run and then stops the looper. Later posts to
     * bgThreadHandler are not delivered, and because the handler field is final this instance
     * cannot restart it.
     */
    public void destroy() {
        bgThreadHandler.getLooper().quitSafely();
    }

    /**
     * The second null check under the class lock makes concurrent first calls build only one
     * instance.
     */
    public static FNContext getInstance() {
        if (smInstance == null) {
            synchronized (FNContext.class) {
                if (smInstance == null) {
                    smInstance = new FNContext();
                }
            }
        }
        return smInstance;
    }

    /**
     * Stops the worker looper and drops the reference. The next getInstance builds a fresh
     * instance with a new thread and isInitialized false, so application-create setup can run
     * again.
     */
    public static void destroyInstance() {
        if (smInstance != null) {
            smInstance.destroy();
            smInstance = null;
        }
    }


    private final List<IFNPlugin> plugins = new ArrayList<>();

    /**
     * Returns the live list rather than a copy, so changes made by callers affect the registered
     * plugins.
     */
    public List<IFNPlugin> getPlugins() {
        return this.plugins;
    }

    /**
     * Duplicates are detected through contains, that is by equals, and insertion order is kept.
     */
    public void addPlugin(IFNPlugin plugin) {
        if (!this.plugins.contains(plugin)) {
            this.plugins.add(plugin);
        }
    }

    /**
     * Null until onLifecycleApplicationCreate stores the Application.
     */
    public Context getApplicationContext() {
        return this.application;
    }

    public interface IPluginHandler {
        void handlePlugin(IFNPlugin plugin);
    }

    public Handler getBgThreadHandler() {
        return bgThreadHandler;
    }

    public Handler getUiThreadHandler() {
        return uiThreadHandler;
    }

    /**
     * Delegates to the activity lifecycle callbacks, which are registered only in the main process
     * during application create.
     */
    public Activity getGameActivity() {
        return FNActivityLifecycleCallbacks.getInstance().getCurMainActivity();
    }

    public FNAnalysis getAnalysis() {
        return analysis;
    }

    public String generateStandAloneGameUID() {
        return "";
    }

    public void onLoadingComplete() {
        FNLog.d(TAG, "onLoadingComplete");
        FNLifecycleBroadcast.getInstance().onLoadingComplete();
        this.analysis.onLoadingComplete();
    }

    public void onCreateRole() {
        FNLog.d(TAG, "onCreateRole >>");
        FNLifecycleBroadcast.getInstance().onCreateRole();
    }

    /**
     * The role is stored in FNUserinfo first, so it is already in place when the broadcast and
     * analysis calls run.
     */
    public void onLogin(FNRoleinfo roleInfo) {
        FNLog.d(TAG, "onLogin >> roleInfo:" + roleInfo);
        FNUserinfo.getInstance().initRole(roleInfo);
        FNLifecycleBroadcast.getInstance().onPlayerLogin();
        this.analysis.onPlayerLogin();
    }

    public void onPlayerRegister() {
        FNLog.d(TAG, "onPlayerRegister >>");
        FNLifecycleBroadcast.getInstance().onPlayerRegister();
        this.analysis.onPlayerRegister();
    }

    public void onPlayerLevelUp() {
        FNLog.d(TAG, "onPlayerLevelUp >>");
        FNLifecycleBroadcast.getInstance().onPlayerLevelUp();
        this.analysis.onPlayerLevelUp();
    }

    public void onPlayerLogout() {
        FNLog.d(TAG, "onPlayerLogout()");
        FNLifecycleBroadcast.getInstance().onPlayerLogout();
        this.analysis.onPlayerLogout();
    }

    // A device counts as new only if neither a stored device id nor an adjust id exists
    private void checkIsNewDevice() {
        // Relies on the application that onLifecycleApplicationCreate assigns just before calling
        // this; called earlier, the context would be null.
        Context context = FNContext.getInstance().getApplicationContext();

        this.isFirstOpen = !SharedPreUtil.containsKey(context, "fnDeviceId");
        FNLog.d(TAG, "TestLogin1 checkIsNewDevice isFirstOpen:" + this.isFirstOpen);
        if (this.isFirstOpen) {
            // Example: with no fnDeviceId key but an adjustId key present, isFirstOpen ends false;
            // with both keys absent, it stays true.
            this.isFirstOpen = !SharedPreUtil.containsKey(context, "adjustId");
            FNLog.d(TAG, "TestLogin2 checkIsNewDevice isFirstOpen:" + this.isFirstOpen);
        }
    }

    /**
     * Overwrites whatever checkIsNewDevice decided.
     */
    public void setIsNewDevice(boolean isNewDevice) {
        FNLog.d(TAG, "TestLogin3 setIsNewDevice:" + isNewDevice);
        this.isFirstOpen = isNewDevice;
    }

    /**
     * The unsynchronised check is a fast path. The second check inside synchronized(this) stops
     * two threads from both initialising.
     */
    void onLifecycleApplicationCreate(Application app) {
        if (isInitialized) {
            return;
        }

        FNLog.d(TAG, "FNContext onLifecycleApplicationCreate");
        synchronized (this) {
            if (isInitialized) {
                return;
            }

            // Set before any other work, so even if a later step throws, the instance stays marked
            // initialized and later calls do not retry.
            isInitialized = true;
            FNLog.e(TAG, "FNContext initialize");
            this.application = app;
            boolean aceProtected = false;


            // Runs before the process check, so every process records isFirstOpen.
            checkIsNewDevice();

            // Secondary processes stop here and get no activity callbacks, ids, analysis providers
            // or create broadcast.
            boolean isMainProcess = ProcessUtil.isMain(app);
            if (!isMainProcess) {
                FNLog.d(TAG, "not_main_thread");
                return;
            }


            // Defaults to false when the key has never been written.
            isReadPrivacy = SharedPreUtil.getBoolean(app, "isReadPrivacy", false);

            this.application.registerActivityLifecycleCallbacks(FNActivityLifecycleCallbacks.getInstance());
            drmid = DrmDeviceId.getDrmId();
            String debugMode = FNUtils.getApplicationMetaData("FN_DEBUG");
            // Only the exact string "true" enables debug; a missing value or "TRUE" leaves it
            // false.
            isDebug = "true".equals(debugMode);
            guid = GuidHelper.getPrefixedGuid(this.application);


            // protect keeps its default of 0 unless this check passes.
            if (FNUtils.checkAce(this.application)) {
                aceProtected = true;

                protect = 1;
                FNLog.i(TAG, "当前是ACE加固方式出包！protect:" + protect);
            }

            if (!aceProtected) {
                FNLog.w(TAG, "注意包体安全！");
            }
            this.analysis.addProviderFromFactory();

            FNLifecycleBroadcast.getInstance().onLifecycleApplicationCreate();
            // The IPv6 query is queued only in non-overseas builds.
            if(!FNUtils.IsOverseas()){
                FNMissions.addQueryIPV6Mission(); // 国内版使用
            }
            // With privacy gating on, device info and the account and update checks that follow it
            // wait for an explicit initDeviceInfo call.
            if(!isPrivacyEnabled)
            {
                initDeviceInfo();
            }
        }
    }

    /**
     * The account-info query and update check are chained inside the Done callback, so they run
     * only after device-id setup reports completion.
     */
    public void initDeviceInfo() {
        FNLog.d(TAG, "initDeviceInfo >>");
        // Uses FNApplication's context rather than the stored application field.
        FNDeviceInfo.getInstance().init(FNApplication.getAppContext());
        FNDeviceIdManager.getInstance().initDeviceId(new IFNCompleteCallback() {
            @Override
            public void Done() {
                FNLog.d(TAG, "FNDeviceIdManager Done");
                FNMissions.addQueryAccountInfoMission(null);
                FNAppUpdate.checkUpdate(); // 检查更新
            }
        });
    }

    /**
     * Does nothing outside overseas builds apart from logging.
     */
    public void setOverseaInit(Activity activity){
        if(!FNUtils.IsOverseas()){
            FNLog.d(TAG, "setOverseaInit");
            return;
        }
        InitOverseas(activity);
    }

    private static void InitOverseas(Activity activity) {
        // Reports privacy authorization as granted before querying products and share info.
        FNLifecycleBroadcast.getInstance().onPrivacyAuthorization(true);
        // The result is only logged; the product details are not stored here.
        FNPurchaseManager.getInstance().queryProductInfo(new IFNSysCallback<List<FNProductDetails>>() {
            @Override
            public void onSuccess(List<FNProductDetails> fnProductDetailsList) {
                FNLog.d(TAG, "InitIsOverseas queryProductInfo: onSuccess");
            }
            @Override
            public void onError(int code, String msg) {
                FNLog.d(TAG, "InitIsOverseas queryProductInfo: onError");
            }
        });
        FNMissions.addShareInfoMission(activity,null, new IFNSysCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                // A null result is ignored, which keeps any share info already set.
                if (result != null) {
                    ShareHelp.setShareInfo(result);
                }
            }

            @Override
            public void onError(int code, String msg) {
                FNLog.e(TAG, "addShareInfoMission error: " + msg);
            }
        });
    }


}
