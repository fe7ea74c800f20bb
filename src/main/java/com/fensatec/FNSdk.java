package com.fensatec;

import android.content.Context;
import android.os.Bundle;

import com.fensatec.analysis.FNActInfo;
import com.fensatec.common.log.FNLog;
import com.fensatec.liboversea.FNGooglePlayReview;
import com.fensatec.notifier.FNItemPriceNotifier;
import com.fensatec.notifier.FnPaymentNotifier;
import com.fensatec.protocol.IFNPayment;
import com.google.firebase.analytics.FirebaseAnalytics;

import net.aihelp.config.UserConfig;
import net.aihelp.init.AIHelpSupport;

import org.json.JSONObject;

import java.util.List;

/**
 * The SDK's outward calls: the handlers the providers register (pay, review), analytics events
 * and the customer service.
 */
public class FNSdk {

    private static final String TAG = "FNSdk";

    private static IFNPayment payHandler;
    private static FNGooglePlayReview reviewHandler;

    public static void setReviewHandler(FNGooglePlayReview handler) {
        FNLog.d(TAG, "setReviewHandler >> " + handler);
        reviewHandler = handler;
    }

    public static void setPayHandler(IFNPayment handler) {
        FNLog.d(TAG, "setPayHandler >> " + handler);
        payHandler = handler;
    }

    /**
     * Asks the pay handler for the store prices of pids. Without a pay handler the notifier gets
     * no price map.
     */
    public static void getPriceList(List<String> pids, FNItemPriceNotifier notifier) {
        FNLog.d(TAG, "getPriceList >> pids:" + pids);
        if (payHandler == null) {
            FNLog.e(TAG, "getPriceList >> no pay handler");
            notifier.onResult(null, "");
            return;
        }
        payHandler.getPriceList(pids, notifier);
    }

    /** Logs the event in Firebase Analytics. */
    public static void onReportFirebase(String eventName) {
        FNLog.d(TAG, "onReportFirebase >> eventName:" + eventName);
        Context context = getContext();
        if (context == null) {
            FNLog.e(TAG, "onReportFirebase >> no context");
            return;
        }
        FirebaseAnalytics.getInstance(context).logEvent(eventName, null);
    }

    /** Logs the game activity's progress in Firebase Analytics as "activity_progress". */
    public static void onActivityProgress(FNActInfo actInfo) {
        FNLog.d(TAG, "onActivityProgress >> " + actInfo);
        Context context = getContext();
        if (context == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("activity_id", actInfo.getActivityId());
        params.putString("activity_name", actInfo.getActivityName());
        params.putString("activity_type", actInfo.getActivityType());
        params.putString("activity_step", actInfo.getActivityStep());
        params.putInt("activity_rank", actInfo.getActivityRank());
        FirebaseAnalytics.getInstance(context).logEvent("activity_progress", params);
    }

    /** A pay error before any channel ran: the notifier (when given) fails with code and msg. */
    public static void onPayError(int code, String msg, FnPaymentNotifier notifier) {
        FNLog.e(TAG, "onPayError >> code:" + code + " msg:" + msg);
        if (notifier != null) {
            notifier.onFailed(code, msg);
        }
    }

    /** Opens the customer service at the entrance, with params as the user's custom data. */
    public static void ShowCustomerService(String entrance, JSONObject params) {
        FNLog.d(TAG, "ShowCustomerService >> entrance:" + entrance + " params:" + params);
        AIHelpSupport.updateUserInfo(new UserConfig.Builder()
                .setCustomData(params == null ? "" : params.toString())
                .build());
        AIHelpSupport.show(entrance);
    }

    private static Context getContext() {
        Context context = FNContext.getInstance().getApplicationContext();
        return context != null ? context : FNApplication.getAppContext();
    }
}
