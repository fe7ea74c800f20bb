package com.fensatec.sdk.overseas.fay;

import android.app.Activity;
import android.content.Intent;

import com.fensatec.FNContext;
import com.fensatec.callback.IFNSysCallback;
import com.fensatec.common.log.FNLog;
import com.fensatec.missions.FNMissions;
import com.fensatec.purchase.FNPFeature;

import org.json.JSONObject;

/**
 * Keeps the pay feature (the pay-method screen) in step with the backend, and serves the return
 * from an outside pay app that FayWebFragment opened.
 */
public class FayDeckManager {

    private static final String TAG = "FayDeckManager";

    /** The pay type of the in-app store channel (GooglePay) when the feature info names none. */
    private static final int DEFAULT_IAB_P_TYPE = 11;

    /**
     * Set by FayWebFragment when it hands the pay to an outside app, so the return to the game is
     * taken as the end of that pay and the order status is checked.
     */
    public boolean isListeningResume = false;

    private static FayDeckManager instance;

    public static FayDeckManager getInstance() {
        if (null == instance) {
            instance = new FayDeckManager();
        }
        return instance;
    }

    private FayDeckManager() {
    }

    /**
     * Asks the backend for the pay feature info. The feature is on when the backend answers with
     * info; an error turns it off, so PayView falls back to the store channels.
     */
    public void init() {
        FNLog.d(TAG, "init");
        FNMissions.addPayFeatureMission(new IFNSysCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                boolean enabled = data.length() > 0;
                FNLog.i(TAG, "init >> pay feature enabled:" + enabled);
                FNPFeature.getInstance().setEnabled(enabled, data);
            }

            @Override
            public void onError(int code, String msg) {
                FNLog.e(TAG, "init >> code:" + code + " msg:" + msg);
                FNPFeature.getInstance().setEnabled(false, null);
            }
        });
    }

    /**
     * The in-app pay type named by the info's "iabPm", else the GooglePay channel.
     */
    public int getIabPType() {
        JSONObject info = FNPFeature.getInstance().getInfo();
        if (info == null) {
            return DEFAULT_IAB_P_TYPE;
        }
        return info.optInt("iabPm", DEFAULT_IAB_P_TYPE);
    }

    /**
     * The outside pay app came back to the game through a new intent of the main activity. While a
     * web pay is waiting for that return, the pay screen is brought back to the front, so its web
     * page resumes and checks the order status.
     */
    public void onActivityNewIntent() {
        FNLog.d(TAG, "onActivityNewIntent >> isListeningResume:" + isListeningResume);
        if (!isListeningResume) {
            return;
        }
        Activity activity = FNContext.getInstance().getGameActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, FayDeckActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }
}
