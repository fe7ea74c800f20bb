/*
 * Decides whether the app runs on an emulator by combining four checks: the CPU text in
 * /proc/cpuinfo, whether a light sensor exists, known build property values, and whether an su
 * binary exists at fixed paths. isEmulator runs the checks in a fixed order, logs each result and
 * combines them into one answer. Any exception thrown by a check makes isEmulator answer true. The
 * CPU check and printBuildInfo also pass raw device text, with the context, to
 * FNLog.markDebugTipsByDay.
 */
package com.fensatec.common.runtime;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.fensatec.common.log.FNLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 模拟器检测
 */
public class EmulatorDetect {

    private static final String TAG = "EmulatorDetect";

    /** 是否是模拟器 */
    public static boolean isEmulator(Context context) {
        try {
            // The first two checks return true for a real device, while the build and root checks
            // return true for a suspicious one, so only the first pair is negated in the formula
            // below.
            boolean judgeRealSocCpuInfo = judgeRealSocCpuInfo(context);
            boolean judgeLightSensor = judgeLightSensor(context);
            boolean judgeEmulatorBuildInfo = judgeEmulatorBuildInfo(context);
            boolean isRoot = isRoot();
            // Example: cpu=true, sensor=true, build=false, root=false gives !(true) || false ||
            // false = false; a missing light sensor alone (sensor=false) gives true, and so does
            // root=true alone.
            boolean isEmulator =
                    !(judgeRealSocCpuInfo && judgeLightSensor) || judgeEmulatorBuildInfo || isRoot;
            // The build dump is written only on the path where every check returned without
            // throwing.
            printBuildInfo(context);
            FNLog.d(
                    TAG,
                    "isEmulator >> "
                            + isEmulator
                            + ", judgeRealSocCpuInfo: "
                            + judgeRealSocCpuInfo
                            + ", judgeLightSensor: "
                            + judgeLightSensor
                            + ", judgeEmulatorBuildInfo: "
                            + judgeEmulatorBuildInfo
                            + ", isRoot: "
                            + isRoot);
            return isEmulator;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when a check throws, so a detection that fails counts as an emulator.
        return true;
    }

    /**
     * Joins Build and Build.VERSION fields into one newline-separated text and hands it to
     * FNLog.markDebugTipsByDay under the key "EmulatorBuildInfo"; how often it is kept is up to
     * that method.
     */
    private static void printBuildInfo(Context context) {
        String buildInfo =
                "printBuildInfo"
                        + " >> \n VERSION_CODENAME:"
                        + Build.VERSION.CODENAME
                        + "\n VERSION_SDK_INT:"
                        + Build.VERSION.SDK_INT
                        + "\n VERSION_PREVIEW_SDK_INT:"
                        + Build.VERSION.PREVIEW_SDK_INT
                        + "\n VERSION_RELEASE:"
                        + Build.VERSION.RELEASE
                        + "\n VERSION_BASE_OS:"
                        + Build.VERSION.BASE_OS
                        + "\n VERSION_INCREMENTAL:"
                        + Build.VERSION.INCREMENTAL
                        + "\n VERSION_SECURITY_PATCH:"
                        + Build.VERSION.SECURITY_PATCH
                        + "\n ID:"
                        + Build.ID
                        + "\n MANUFACTURER:"
                        + Build.MANUFACTURER
                        + "\n MODEL:"
                        + Build.MODEL
                        + "\n BRAND:"
                        + Build.BRAND
                        + "\n BOARD:"
                        + Build.BOARD
                        + "\n BOOTLOADER:"
                        + Build.BOOTLOADER
                        + "\n HOST:"
                        + Build.HOST
                        + "\n SERIAL:"
                        + Build.SERIAL
                        + "\n DEVICE:"
                        + Build.DEVICE
                        + "\n USER:"
                        + Build.USER
                        + "\n FINGERPRINT:"
                        + Build.FINGERPRINT
                        + "\n HARDWARE:"
                        + Build.HARDWARE
                        + "\n CPU_ABI:"
                        + Build.CPU_ABI
                        + "\n CPU_ABI2:"
                        + Build.CPU_ABI2
                        + "\n DISPLAY:"
                        + Build.DISPLAY
                        + "\n PRODUCT:"
                        + Build.PRODUCT
                        + "\n TAGS:"
                        + Build.TAGS
                        + "\n TYPE:"
                        + Build.TYPE
                        + "\n UNKNOWN:"
                        + Build.UNKNOWN
                        + "\n TIME:"
                        + Build.TIME;
        FNLog.markDebugTipsByDay(context, "EmulatorBuildInfo", TAG, buildInfo);
    }

    /** 是否是模拟器， ture: 是模拟器 false: 非模拟器 */
    private static boolean judgeEmulatorBuildInfo(Context context) {
        // Any single match returns true. Because && binds tighter than ||, BRAND and DEVICE must
        // both start with "generic" for that pair to count. startsWith and the MODEL tests are
        // case-sensitive, while the two FINGERPRINT substring tests lowercase first. The telephony
        // lookup is not guarded here, so an exception from it reaches isEmulator.
        return Build.MANUFACTURER.contains("Genymotion")
                || Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.toLowerCase().contains("vbox")
                || Build.FINGERPRINT.toLowerCase().contains("test-keys")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("MuMu")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.SERIAL.equalsIgnoreCase("android")
                || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                || Build.PRODUCT.equals("google_sdk")
                || (((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .getNetworkOperatorName()
                .equalsIgnoreCase("android"));
    }

    /** 判断是否有光传感器 true: 有光传感器或无法判断 false: 没有光传感器 */
    private static boolean judgeLightSensor(Context context) {
        try {
            SensorManager sensorManager =
                    (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            // A missing sensor gives false. An exception gives true, so a check that cannot decide
            // never counts against the device.
            return sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) != null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only after an exception, which counts as having a sensor.
        return true;
    }

    /** 根据/proc/cpuinfo内容判断是否为真机芯片 true: 真机 false: 模拟器或读取失败 */
    private static boolean judgeRealSocCpuInfo(Context context) {
        // Starts by assuming a real CPU and only ever sets the flag to false, so one matching line
        // decides the result. A missing file returns true, but an IOException while reading
        // returns false.
        File file = new File("/proc/cpuinfo");

        // 文件不存在 视为真机
        if (!file.exists()) return true;
        BufferedReader bufferedReader = null;
        try {
            boolean isRealCpuInfo = true;
            int line = 0;
            int hardwareLine = 0;
            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            StringBuilder stringBuilder = new StringBuilder();
            String rec;
            stringBuilder.append("proc/cpuinfo");
            while ((rec = bufferedReader.readLine()) != null) {
                line++;
                // The whole file text is collected only for the log call after the loop.
                stringBuilder.append("\n").append(rec);
                String lowerCase = rec.toLowerCase();
                if (lowerCase.contains("hardware")) {
                    hardwareLine = line;
                    if (lowerCase.contains("placeholder")) {
                        isRealCpuInfo = false;
                        // Skipping the vendor checks cannot change anything, since the flag is
                        // already false.
                        continue;
                    }
                } else if (line - hardwareLine <= 2
                        && lowerCase.contains("serial")
                        && (lowerCase.contains("0000000000000001")
                        || lowerCase.contains("0000000000000000"))) {
                    // A serial line at most two lines after the hardware line, containing
                    // sixteen zeros or fifteen zeros followed by 1, marks the CPU as not real.
                    isRealCpuInfo = false;
                    continue;
                }
                // Runs for hardware lines without "placeholder" and for every other line that
                // missed the serial rule; the text is lowercased, so the vendor keywords are
                // lowercase.
                if (isIntelCpu(lowerCase) || isAmdCpu(lowerCase)) {
                    isRealCpuInfo = false;
                }
            }
            FNLog.markDebugTipsByDay(context, "SocCpuInfo", TAG, "proc/cpuinfo >> " + stringBuilder);
            return isRealCpuInfo;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an IOException; unlike a missing file, a failed read counts as not
        // real.
        return false;
    }

    /**  判断CPU是否是Intel  */
    private static boolean isIntelCpu(String line){
        // Needs the vendor word and one family word in the same line, for example a model name
        // line.
        return line.contains("intel") &&
                (line.contains("core") ||
                        line.contains("xeon") ||
                        line.contains("pentium") ||
                        line.contains("celeron"));
    }

    /**  判断CPU是否是AMD  */
    private static boolean isAmdCpu(String line){
        // Like the other vendor check, the vendor word and a family word must both appear in one
        // lowercased line.
        return line.contains("amd") &&
                (line.contains("ryzen") ||
                        line.contains("athlon") ||
                        line.contains("fx-") ||
                        line.contains("phenom") ||
                        line.contains("sempron") ||
                        line.matches("a\\d{1,2}-"));
    }

    /**
     * Looks only for an su file at two fixed system paths; su located anywhere else is not seen.
     */
    public static boolean isRoot() {
        File suFile = new File("/system/bin/su");
        if (suFile.exists()) {
            return true;
        }
        File superuserFile = new File("/system/xbin/su");
        if (superuserFile.exists()) {
            return true;
        }
        return false;
    }
}
