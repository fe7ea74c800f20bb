package com.fensatec.common.runtime;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.fensatec.common.log.FNLog;

/**
 * Screen helpers for full-screen pages on devices with a display cutout (notch).
 */
public class ScreenAdapter {
    private static final String TAG = "ScreenAdapter";

    /**
     * Height in pixels of the band the cutout takes at the top of the screen: the cutout's safe
     * top inset, 0 when the display has no cutout. When the window's insets are not known yet
     * (API 28 before the view is attached) the status bar height stands for it, since a notch
     * sits inside the status bar.
     */
    public static int getNotchHeight(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0;
        }
        DisplayCutout cutout;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            cutout = activity.getWindowManager().getCurrentWindowMetrics().getWindowInsets().getDisplayCutout();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            cutout = activity.getWindowManager().getDefaultDisplay().getCutout();
        } else {
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            if (insets == null) {
                int statusBar = getStatusBarHeight(activity);
                FNLog.d(TAG, "getNotchHeight >> insets unknown, status bar:" + statusBar);
                return statusBar;
            }
            cutout = insets.getDisplayCutout();
        }
        int height = cutout == null ? 0 : cutout.getSafeInsetTop();
        FNLog.d(TAG, "getNotchHeight >> " + height);
        return height;
    }

    private static int getStatusBarHeight(Activity activity) {
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * Hides the status bar and lets the content reach into the cutout band, so the page uses the
     * whole screen (the caller keeps its controls below getNotchHeight).
     */
    public static void setFullScreen(Activity activity) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars());
            }
        }
    }
}
