/*
 * Serves both pay paths of the pay screen. In-app orders go whole to FNPurchaseManager; web orders
 * go through FNMissions, first to create an order and later to check it. fayWeb and
 * queryOrderStatus share state only through the FNOrderResult singleton, and queryOrderStatus asks
 * about whatever order id that singleton holds.
 */
package com.fensatec.sdk.overseas.fay;

import android.app.Activity;
import android.text.TextUtils;

import com.fensatec.callback.IFNCallback;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.missions.FNMissions;
import com.fensatec.purchase.FNOrderInfo;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.purchase.FNPurchaseManager;

import org.json.JSONObject;

public class FayDeckModel implements FayDeckContract.Model {

    private static final String TAG = "FayDeckModel";

    @Override
    public void fayIab(FNOrderInfo orderInfo, IFNCallback<FNOrderResult> callback) {
        FNLog.d(TAG, "fayIab >> orderInfo:" + orderInfo);
        // The callback is passed through unchanged, so the store channel's success, error or
        // cancel reaches the caller directly.
        FNPurchaseManager.getInstance().PayView(orderInfo, callback);
    }

    /**
     * The backend creates the web order and answers its pay page URL. The order becomes the
     * current FNOrderResult, which queryOrderStatus asks about later.
     */
    @Override
    public void fayWeb(Activity activity, final int pType, final FNOrderInfo orderInfo, final IFNSysCallback<String> callback) {
        FNLog.d(TAG, "fayWeb >> activity:" + activity + " pType:" + pType + " orderInfo:" + orderInfo);
        FNMissions.addFayWebMission(pType, orderInfo, new IFNSysCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                String url = data.optString("url");
                String orderId = data.optString("orderid");
                // An empty or missing URL is reported as error -1 before FNOrderResult is touched,
                // so the earlier order state stays as it was.
                if (TextUtils.isEmpty(url)) {
                    callback.onError(-1, "empty url");
                    return;
                }
                // Order and pay type are recorded before the id; a response without "orderid"
                // records an empty id, since optString returns "" for a missing key.
                FNOrderResult.getInstance().onOrderStart(orderInfo, pType);
                FNOrderResult.getInstance().onOrderCreated(orderId);
                callback.onSuccess(url);
            }

            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }
        });
    }

    @Override
    public void queryOrderStatus(final IFNSysCallback<Void> callback) {
        String orderId = FNOrderResult.getInstance().orderid;
        FNLog.d(TAG, "queryOrderStatus >> orderId:" + orderId);
        FNMissions.addQueryOrderStatusMission(orderId, new IFNSysCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                // The response body is ignored: reaching onSuccess is itself the paid answer, and
                // errors pass on with their code unchanged.
                callback.onSuccess(null);
            }

            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }
        });
    }
}
