package com.fensatec.common.res;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Converts sizes between dp, sp and pixels with the display metrics of the given context.
 */
public class DensityUtil {

    /**
     * dp to pixels, rounded to the nearest pixel.
     */
    public static int dp2px(Context context, float dpValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (dpValue * metrics.density + 0.5f);
    }

    /**
     * Pixels to sp (the unit TextView.setTextSize takes), rounded to the nearest sp.
     */
    public static int px2sp(Context context, float pxValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (pxValue / metrics.scaledDensity + 0.5f);
    }
}
