package com.fensatec.util;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.fensatec.FNApplication;
import com.fensatec.FNContext;
import com.fensatec.common.log.FNLog;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

public class FNUtils {

    private static final String TAG = "FNUtils";

    private static Context getContext() {
        Context context = FNApplication.getAppContext();
        if (context == null) {
            context = FNContext.getInstance().getApplicationContext();
        }
        return context;
    }

    /**
     * The manifest's application meta-data for key, as a String (numbers and booleans included),
     * or null when the key is absent or the context is not known yet.
     */
    public static String getApplicationMetaData(String key) {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null || !metaData.containsKey(key)) {
                return null;
            }
            Object value = metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            FNLog.e(TAG, "getApplicationMetaData >> " + e.getMessage());
            return null;
        }
    }

    /** Overseas build: meta-data FN_OVERSEAS is "true". */
    public static boolean IsOverseas() {
        return "true".equals(getApplicationMetaData("FN_OVERSEAS"));
    }

    /**
     * The package ships ACE protection when its native library folder holds an ACE library
     * (a file named "libace*.so").
     */
    public static boolean checkAce(Application app) {
        String libDir = app.getApplicationInfo().nativeLibraryDir;
        if (TextUtils.isEmpty(libDir)) {
            return false;
        }
        File[] files = new File(libDir).listFiles();
        if (files == null) {
            return false;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.US);
            if (name.startsWith("libace") && name.endsWith(".so")) {
                return true;
            }
        }
        return false;
    }

    /** The application's label. */
    public static String getAppName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return String.valueOf(context.getApplicationInfo().loadLabel(packageManager));
    }

    /** Opens url in the browser (a VIEW intent). */
    public static void jumpBrowser(Context context, String url) {
        FNLog.d(TAG, "jumpBrowser >> url:" + url);
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            FNLog.e(TAG, "jumpBrowser >> no browser: " + e.getMessage());
        }
    }

    /** The device's language code, e.g. "en". */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** The device's time zone id, e.g. "Europe/Berlin". */
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * The parameters that identify this app and install to the backend: app id, channel and the
     * install GUID.
     */
    public static TreeMap<String, String> getAuthorizationParam() {
        TreeMap<String, String> param = new TreeMap<>();
        String appId = getApplicationMetaData("FN_APP_ID");
        param.put("appid", appId == null ? "" : appId);
        param.put("channel", FNContext.getAppChannel());
        param.put("guid", FNContext.guid == null ? "" : FNContext.guid);
        FNLog.d(TAG, "getAuthorizationParam >> " + param);
        return param;
    }

    /** True for an http or https URL. */
    public static boolean checkLink(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String lower = url.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * The pay type of this build's platform (FN_GAME_PLATFORM), as FNPurchaseManager.pay chooses it:
     * DouYin 29, JueFeng 202, Goat 23250, MiBilling 23251, TapTap/GDT/TouTiao 6, GP/Official 11
     * (Google Play); 0 for any other platform.
     */
    public static int getCurrentPayType() {
        String platform = getApplicationMetaData("FN_GAME_PLATFORM");
        if (platform == null) {
            return 0;
        }
        switch (platform) {
            case "DouYin":
                return 29;
            case "JueFeng":
                return 202;
            case "Goat":
                return 23250;
            case "MiBilling":
                return 23251;
            case "TapTap":
            case "GDT":
            case "TouTiao":
                return 6;
            case "GP":
            case "Official":
                return 11;
            default:
                return 0;
        }
    }
}
