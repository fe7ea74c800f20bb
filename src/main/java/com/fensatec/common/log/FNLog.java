package com.fensatec.common.log;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.fensatec.common.data.SharedPreUtil;
import com.fensatec.logger.FNLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log calls. Each message goes through FNLogger (tag as given), so it reaches logcat and
 * every output added with FNLogger.addOutput.
 */
public class FNLog {

    private static final String TAG = "FNLog";

    /** Preference key prefix of markDebugTipsByDay; the value is the day the tip was last logged. */
    private static final String DEBUG_TIPS_KEY_PREFIX = "debugTips_";

    public static void v(String msg) {
        v(TAG, msg);
    }

    public static void v(String tag, String msg) {
        FNLogger.getLogger(tag).verbose(msg);
    }

    public static void d(String tag, String msg) {
        FNLogger.getLogger(tag).debug(msg);
    }

    public static void i(String tag, String msg) {
        FNLogger.getLogger(tag).info(msg);
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        FNLogger.getLogger(tag).warn(msg);
    }

    public static void e(String tag, String msg) {
        FNLogger.getLogger(tag).error(msg);
    }

    /** Shows a short toast with the string resource. */
    public static void toast(Activity activity, int resId) {
        toast(activity, resId, false, true);
    }

    /**
     * Shows the string resource as a toast on the UI thread (long when isLong), only when isShow.
     * Without an activity nothing is shown.
     */
    public static void toast(final Activity activity, final int resId, final boolean isLong, boolean isShow) {
        if (!isShow) {
            d(TAG, "toast >> hidden resId:" + resId);
            return;
        }
        if (activity == null) {
            w(TAG, "toast >> no activity, resId:" + resId);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, resId, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Logs msg under tag at most once a day for each debugTips name; the day of the last log is
     * kept in the SDK's preferences.
     */
    public static void markDebugTipsByDay(Context context, String debugTips, String tag, String msg) {
        String key = DEBUG_TIPS_KEY_PREFIX + debugTips;
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        if (today.equals(SharedPreUtil.getString(context, key, ""))) {
            return;
        }
        SharedPreUtil.putString(context, key, today);
        d(tag, msg);
    }
}
