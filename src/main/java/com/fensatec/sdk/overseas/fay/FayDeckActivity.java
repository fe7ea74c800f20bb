package com.fensatec.sdk.overseas.fay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fensatec.callback.IFNCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.event.EventManager;
import com.fensatec.purchase.FNOrderInfo;
import com.fensatec.purchase.FNOrderResult;
import com.fensatec.sdk.overseas.fay.fayact.FayActFragment;

/**
 * The pay-method screen. It shows FayActFragment for the pending order, swaps in the web-pay page
 * on top of it, and hands the one result of the pay to the caller's callback: success, failure,
 * or cancel when the screen is left without a result.
 */
public class FayDeckActivity extends AppCompatActivity {

    private static final String TAG = "FayDeckActivity";

    /** Event names given to EventManager.onFayEvent, after the screen's own result calls. */
    private static final String EVENT_FAY_SUCCESS = "onFaySuccess";
    private static final String EVENT_FAY_FAILED = "onFayFailed";

    /**
     * The order and callback of the pay in progress. They are kept until the result is handed on,
     * so they outlive a re-creation of the screen.
     */
    private static FNOrderInfo sOrderInfo;
    private static IFNCallback<FNOrderResult> sCallback;
    /** The web pay type the screen opened, 0 before any. */
    private static int sWebPType;

    public static void start(Activity activity, FNOrderInfo orderInfo, IFNCallback<FNOrderResult> callback) {
        FNLog.d(TAG, "start >> orderInfo:" + orderInfo + " callback:" + callback);
        if (activity == null) {
            if (callback != null) {
                callback.onError(-1, "no activity");
            }
            return;
        }
        sOrderInfo = orderInfo;
        sCallback = callback;
        sWebPType = 0;
        activity.startActivity(new Intent(activity, FayDeckActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sCallback == null || sOrderInfo == null) {
            FNLog.w(TAG, "onCreate >> no pending pay");
            finish();
            return;
        }
        // After a re-creation the fragment manager restores the fragments itself.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putSerializable("orderInfo", sOrderInfo);
            FayActFragment fragment = new FayActFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commit();
        }
    }

    /**
     * Shows the fragment over the current one; back returns to the pay methods.
     */
    public static void replaceFragment(Activity activity, Fragment fragment) {
        if (!(activity instanceof FayDeckActivity) || activity.isFinishing()) {
            FNLog.w(TAG, "replaceFragment >> no pay screen:" + activity);
            return;
        }
        Bundle args = fragment.getArguments();
        if (args != null) {
            sWebPType = args.getInt("p_type");
        }
        ((FayDeckActivity) activity).getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
    }

    public static void onFaySuccess(Activity activity, FNOrderResult result) {
        FNLog.i(TAG, "onFaySuccess >> result:" + result);
        IFNCallback<FNOrderResult> callback = takeCallback();
        if (callback != null) {
            EventManager.getInstance().onFayEvent(EVENT_FAY_SUCCESS, parsePType(result.payMethod), result.info);
            callback.onSuccess(result);
        }
        finish(activity);
    }

    public static void onFayFailed(Activity activity, int code, String msg) {
        FNLog.i(TAG, "onFayFailed >> code:" + code + " msg:" + msg);
        FNOrderInfo orderInfo = sOrderInfo;
        int pType = sWebPType;
        IFNCallback<FNOrderResult> callback = takeCallback();
        if (callback != null) {
            // Failures before a pay type was chosen (bad info or order) carry no pay event.
            if (pType > 0) {
                EventManager.getInstance().onFayEvent(EVENT_FAY_FAILED, pType, orderInfo);
            }
            callback.onError(code, msg);
        }
        finish(activity);
    }

    @Override
    public void onBackPressed() {
        // The web page's result comes through the JavaScript bridge on the WebView's own thread,
        // and FayWebPresenter goes back from there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(this::onBackPressed);
            return;
        }
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
            return;
        }
        cancelPending();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Closed by any other way (the fragment finishing on bad arguments, the system) while the
        // pay still waits: the caller learns it was left.
        if (isFinishing()) {
            cancelPending();
        }
        super.onDestroy();
    }

    private static void cancelPending() {
        IFNCallback<FNOrderResult> callback = takeCallback();
        if (callback != null) {
            FNLog.i(TAG, "cancel");
            callback.onCancel();
        }
    }

    private static IFNCallback<FNOrderResult> takeCallback() {
        IFNCallback<FNOrderResult> callback = sCallback;
        sCallback = null;
        sOrderInfo = null;
        sWebPType = 0;
        return callback;
    }

    private static void finish(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    private static int parsePType(String payMethod) {
        try {
            return Integer.parseInt(payMethod);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
