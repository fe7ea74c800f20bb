/*
 * Decides whether the running process is the app's main one by comparing its process name with the
 * package name. On Android P and later the name comes from Application.getProcessName. Otherwise,
 * or when that is empty, it comes from the ActivityManager's running processes, matched by this
 * process's pid.
 */
package com.fensatec.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import java.util.List;

public class ProcessUtil {

    /**
     * True when this process is the application's main process (its name is the package name).
     * A process whose name cannot be found counts as main.
     */
    public static boolean isMain(Application app) {
        String processName = getProcessName(app);
        if (TextUtils.isEmpty(processName)) {
            // An unknown name counts as the main process, so callers still do their main-process
            // work.
            return true;
        }
        return processName.equals(app.getPackageName());
    }

    private static String getProcessName(Application app) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String name = Application.getProcessName();
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        }
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return null;
        }
        int pid = Process.myPid();
        // If no entry has this pid, the name is null, and isMain treats that as main.
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }
}
