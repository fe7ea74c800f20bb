package com.fensatec.sdk.overseas.utils;

import android.content.Context;

import com.fensatec.liboversea.R;

public class TimeUtil {

    private static final long MINUTE = 60;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * A countdown of ttlSeconds seconds as the pay screen's strings write it: hours, minutes and
     * seconds ("05:03:09"), with the days in front once it is a day or more ("2d 05:03:09").
     */
    public static String formatCountdown(Context context, long ttlSeconds) {
        long left = Math.max(ttlSeconds, 0);
        long days = left / DAY;
        long hours = (left % DAY) / HOUR;
        long minutes = (left % HOUR) / MINUTE;
        long seconds = left % MINUTE;
        if (days > 0) {
            return context.getString(R.string.fn_overseas_fay_act_countdown_days, days, hours, minutes, seconds);
        }
        return context.getString(R.string.fn_overseas_fay_act_countdown, hours, minutes, seconds);
    }
}
