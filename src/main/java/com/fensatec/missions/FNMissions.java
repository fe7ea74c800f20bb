package com.fensatec.missions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import androidx.core.content.pm.PackageInfoCompat;

import com.fensatec.FNContext;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.common.log.FNLog;
import com.fensatec.purchase.FNOrderInfo;
import com.fensatec.purchase.FNOrderResp;
import com.fensatec.user.FNUserinfo;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's backend missions. Each posts its fields to FN_CGI_PREFIX + its path off the UI thread
 * and answers on the UI thread (see FNMissionClient): a callback's onSuccess gets the answer's
 * "data", its onError the answer's (ret, msg).
 */
public class FNMissions {

    private static final String TAG = "FNMissions";

    /** The caller's address as the backend sees it, kept in FNContext.IPV6. */
    public static void addQueryIPV6Mission() {
        FNMissionClient.post("/ipv6", null, new FNMissionClient.Reply() {
            @Override
            public void onAnswer(int ret, String msg, Object data) {
                if (ret == 0 && data instanceof JSONObject) {
                    FNContext.IPV6 = ((JSONObject) data).optString("ip");
                    FNLog.d(TAG, "addQueryIPV6Mission >> IPV6:" + FNContext.IPV6);
                }
            }
        });
    }

    /**
     * The backend's record of this device (sent as the SDK device id "fnDeviceId") and account. Its
     * "ztDeviceId" is kept in prefs; the answer goes to callback when given.
     */
    public static void addQueryAccountInfoMission(IFNSysCallback<JSONObject> callback) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("fnDeviceId", FNUserinfo.getInstance().getDeviceId());
        final FNMissionClient.Reply reply = toJson(callback);
        FNMissionClient.post("/account/info", fields, new FNMissionClient.Reply() {
            @Override
            public void onAnswer(int ret, String msg, Object data) {
                String ztDeviceId = data instanceof JSONObject ? ((JSONObject) data).optString("ztDeviceId") : "";
                Context context = FNContext.getInstance().getApplicationContext();
                if (context != null && !TextUtils.isEmpty(ztDeviceId)) {
                    SharedPreUtil.putString(context, "ztDeviceId", ztDeviceId);
                }
                reply.onAnswer(ret, msg, data);
            }
        });
    }

    /** Share info for the current user; extraFields (may be null) are sent along. */
    public static void addShareInfoMission(Activity activity, Map<String, String> extraFields,
                                           IFNSysCallback<JSONObject> callback) {
        FNLog.d(TAG, "addShareInfoMission >> activity:" + activity);
        FNMissionClient.post("/share/info", extraFields, toJson(callback));
    }

    /** Ties the Google advertising id to the SDK device id ("ztDeviceId") on the backend. */
    public static void addSyncDeviceIdMission(String gpsAdid) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("gpsAdid", gpsAdid);
        Context context = FNContext.getInstance().getApplicationContext();
        if (context != null) {
            fields.put("ztDeviceId", SharedPreUtil.getString(context, "ztDeviceId", ""));
        }
        FNMissionClient.post("/device/sync", fields, null);
    }

    /** Logs in through a channel (6 = Facebook); on success the user is stored. */
    public static void addLoginMission(int channel, Map<String, String> data, FNLoginHandler handler) {
        FNMissionClient.post("/login", channelFields(channel, data), storeUser(channel, handler));
    }

    /** Binds a channel account to the current user; on success the user is stored. */
    public static void addBindMission(int channel, Map<String, String> data, FNLoginHandler handler) {
        FNMissionClient.post("/bind", channelFields(channel, data), storeUser(channel, handler));
    }

    public static void addPayOrderMission(Map<String, String> params, final IFNSysCallback<FNOrderResp> callback) {
        FNMissionClient.post("/pay/order", params, toJson(new IFNSysCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject order) {
                callback.onSuccess(new FNOrderResp(order.optString("orderid"), order.optString("store_pid")));
            }

            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }
        }));
    }

    public static void addPayFailMission(Map<String, String> params) {
        FNMissionClient.post("/pay/fail", params, null);
    }

    /** Asks the backend to verify and credit a paid order; ret 0 only for the first success. */
    public static void addPaySuccessMission(Map<String, String> params, FNLoginHandler handler) {
        FNMissionClient.post("/pay/success", params, toHandler(handler));
    }

    /** The uids of the given Facebook ids that the backend knows, as {fbid: uid}. */
    public static void addFbFriendSearchByOpenid(Activity activity, List<String> fbIds, Map<String, String> extraFields,
                                                 IFNSysCallback<JSONObject> callback) {
        FNLog.d(TAG, "addFbFriendSearchByOpenid >> activity:" + activity + " fbIds:" + fbIds);
        Map<String, String> fields = new LinkedHashMap<>();
        if (extraFields != null) {
            fields.putAll(extraFields);
        }
        fields.put("fbids", fbIds == null ? "" : TextUtils.join(",", fbIds));
        FNMissionClient.post("/fb/friends", fields, toJson(callback));
    }

    /** Store prices: {"currencyCode": String, "data": [{"storepid", "price", "localPrice"}]}. */
    public static void addStorePriceMission(Map<String, String> extraFields, IFNSysCallback<JSONObject> callback) {
        FNMissionClient.post("/store/price", extraFields, toJson(callback));
    }

    /** The pay feature's info for the pay-method screen. */
    public static void addPayFeatureMission(IFNSysCallback<JSONObject> callback) {
        FNMissionClient.post("/pay/feature", null, toJson(callback));
    }

    /** A web-pay order for pay type pType: {"url": page to open, "orderid": String}. */
    public static void addFayWebMission(int pType, FNOrderInfo order, IFNSysCallback<JSONObject> callback) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("pt", String.valueOf(pType));
        fields.put("pid", order.Pid);
        if (!TextUtils.isEmpty(order.StorePid)) {
            fields.put("store_pid", order.StorePid);
        }
        fields.put("title", order.Title);
        fields.put("price", String.valueOf(order.AmountUsd));
        fields.put("params", order.Params);
        fields.put("desc", order.Desc);
        fields.put("notiUrl", order.notiUrl);
        FNMissionClient.post("/pay/web", fields, toJson(callback));
    }

    /** Succeeds only when the order is paid. */
    public static void addQueryOrderStatusMission(String orderId, IFNSysCallback<JSONObject> callback) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("fn_orderid", orderId);
        FNMissionClient.post("/pay/status", fields, toJson(callback));
    }

    /** {"customerService": boolean, "entrances": {"pay": String}}. */
    public static void addSdkInfoMission(IFNSysCallback<JSONObject> callback) {
        FNMissionClient.post("/sdk/info", null, toJson(callback));
    }

    /** Asks whether a newer build than this one exists: {"hasUpdate": boolean, ...}. */
    public static void addCheckUpdateMission(IFNSysCallback<JSONObject> callback) {
        Map<String, String> fields = new LinkedHashMap<>();
        Context context = FNContext.getInstance().getApplicationContext();
        if (context != null) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                fields.put("versionCode", String.valueOf(PackageInfoCompat.getLongVersionCode(info)));
                fields.put("versionName", info.versionName);
            } catch (Exception e) {
                FNLog.e(TAG, "addCheckUpdateMission >> " + e.getMessage());
            }
        }
        FNMissionClient.post("/app/update", fields, toJson(callback));
    }

    private static Map<String, String> channelFields(int channel, Map<String, String> data) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("channel", String.valueOf(channel));
        if (data != null) {
            fields.putAll(data);
        }
        return fields;
    }

    /** Keeps the user the backend answers (FnUid, LoginType, prefs "fnUid"), then tells handler. */
    private static FNMissionClient.Reply storeUser(final int channel, final FNLoginHandler handler) {
        return new FNMissionClient.Reply() {
            @Override
            public void onAnswer(int ret, String msg, Object data) {
                if (ret == 0 && data instanceof JSONObject) {
                    String uid = ((JSONObject) data).optString("uid");
                    FNUserinfo.getInstance().FnUid = uid;
                    FNUserinfo.getInstance().LoginType = channel;
                    Context context = FNContext.getInstance().getApplicationContext();
                    if (context != null) {
                        SharedPreUtil.putString(context, "fnUid", uid);
                    }
                    FNLog.i(TAG, "user stored >> fnUid:" + uid + " loginType:" + channel);
                }
                if (handler != null) {
                    handler.onLoginResult(ret, msg);
                }
            }
        };
    }

    private static FNMissionClient.Reply toHandler(final FNLoginHandler handler) {
        return new FNMissionClient.Reply() {
            @Override
            public void onAnswer(int ret, String msg, Object data) {
                if (handler != null) {
                    handler.onLoginResult(ret, msg);
                }
            }
        };
    }

    private static FNMissionClient.Reply toJson(final IFNSysCallback<JSONObject> callback) {
        return new FNMissionClient.Reply() {
            @Override
            public void onAnswer(int ret, String msg, Object data) {
                if (callback == null) {
                    return;
                }
                if (ret != 0) {
                    callback.onError(ret, msg);
                } else {
                    callback.onSuccess(data instanceof JSONObject ? (JSONObject) data : new JSONObject());
                }
            }
        };
    }
}
