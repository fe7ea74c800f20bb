package com.fensatec.logger;

import android.util.Log;

/**
 * Writes FNLogger messages to logcat, the prefix as tag and the throwable's stack trace after the
 * message.
 */
public class FNLogcatOutput implements IFNLoggerOutput {

    @Override
    public void log(int level, String prefix, String msg, Throwable tr) {
        String text = String.valueOf(msg);
        if (tr != null) {
            text = text + '\n' + Log.getStackTraceString(tr);
        }
        Log.println(toPriority(level), prefix, text);
    }

    private static int toPriority(int level) {
        switch (level) {
            case 1:
                return Log.VERBOSE;
            case 2:
                return Log.DEBUG;
            case 3:
                return Log.INFO;
            case 4:
                return Log.WARN;
            case 5:
                return Log.ERROR;
            default:
                return Log.ASSERT;
        }
    }
}
