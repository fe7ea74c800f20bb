/*
 * Tagged logger that drops messages when disabled or below a minimum level and sends the rest to
 * every registered output. getLogger builds a new instance with a tag taken from a class, string
 * or object, and subTag, enabled and level change that instance and return it for chaining. The
 * output list is static and shared by all instances, starting with a logcat output; addOutput
 * appends to it. Each message gets a prefix like [FN][tag] or [FN][tag][sub] before being handed
 * to the outputs.
 */
package com.fensatec.logger;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FNLogger implements IFNLogger {

    private static final String STATIC_PREFIX = "[FN]";

    /**
     * Wrapped as a synchronized list so adds, the contains check and the copy taken in log each
     * run under the list's lock.
     */
    private static List<IFNLoggerOutput> smOutputList;

    static {
        smOutputList = Collections.synchronizedList(new ArrayList<>());
        smOutputList.add(new FNLogcatOutput());
    }

    private String mTag = "";
    private String mSubTag = "";

    private boolean mIsEnabled = true;

    // levels: 1 verbose, 2 debug, 3 info, 4 warn, 5 error, 6 fetal
    private int mLevel = 1;

    /**
     * Null gives an empty tag; a Class or any other object gives its simple class name, so a Foo
     * instance and Foo.class both give "Foo", while a String is used unchanged.
     */
    public static IFNLogger getLogger(Object obj) {
        String tag = "";
        if (obj == null) {
        } else if (obj instanceof Class) {
            tag = ((Class) obj).getSimpleName();
        } else if (obj instanceof String) {
            tag = (String) obj;
        } else {
            tag = obj.getClass().getSimpleName();
        }
        return new FNLogger(tag);
    }

    /**
     * Null and any output equal to one already in the list are ignored, so adding the same output
     * twice still sends each message once.
     */
    public static void addOutput(IFNLoggerOutput iFNLoggerOutput) {
        if (iFNLoggerOutput == null) {
            return;
        }
        if (smOutputList.contains(iFNLoggerOutput)) {
            return;
        }
        smOutputList.add(iFNLoggerOutput);
    }


    private FNLogger(String tag) {
        if (tag != null) {
            mTag = tag;
        }
    }

    @Override
    public IFNLogger subTag(String subTag) {
        if (subTag != null) {
            mSubTag = subTag;
        } else {
            mSubTag = "";
        }
        return this;
    }


    @Override
    public IFNLogger enabled(boolean enabled) {
        mIsEnabled = enabled;
        return this;
    }

    @Override
    public IFNLogger level(int level) {
        mLevel = level;
        return this;
    }

    @Override
    public void fetal(String msg, Throwable tr) {
        log(6, mTag, msg, tr);
    }

    @Override
    public void fetal(String msg) {
        fetal(msg, null);
    }

    /**
     * A Throwable-only call uses its message as text, or an empty message when the throwable is
     * null; each level's Throwable overload follows this pattern.
     */
    @Override
    public void fetal(Throwable tr) {
        fetal(tr != null ? tr.getMessage() : "", tr);
    }

    @Override
    public void error(String msg, Throwable tr) {
        log(5, mTag, msg, tr);
    }

    @Override
    public void error(String msg) {
        error(msg, null);
    }

    @Override
    public void error(Throwable tr) {
        error(tr != null ? tr.getMessage() : "", tr);
    }

    @Override
    public void warn(String msg, Throwable tr) {
        log(4, mTag, msg, tr);
    }

    @Override
    public void warn(String msg) {
        warn(msg, null);
    }

    @Override
    public void warn(Throwable tr) {
        warn(tr != null ? tr.getMessage() : "", tr);
    }

    @Override
    public void info(String msg, Throwable tr) {
        log(3, mTag, msg, tr);
    }

    @Override
    public void info(String msg) {
        info(msg, null);
    }

    @Override
    public void info(Throwable tr) {
        info(tr != null ? tr.getMessage() : "", tr);
    }

    @Override
    public void debug(String msg, Throwable tr) {
        log(2, mTag, msg, tr);
    }

    @Override
    public void debug(String msg) {
        debug(msg, null);
    }

    @Override
    public void debug(Throwable tr) {
        debug(tr != null ? tr.getMessage() : "", tr);
    }

    @Override
    public void verbose(String msg, Throwable tr) {
        log(1, mTag, msg, tr);
    }

    @Override
    public void verbose(String msg) {
        verbose(msg, null);
    }

    @Override
    public void verbose(Throwable tr) {
        verbose(tr != null ? tr.getMessage() : "", tr);
    }

    private void log(int level, String tag, String msg, Throwable tr) {
        if (!mIsEnabled) {
            return;
        }
        // Levels lower than mLevel are dropped: with level(3), verbose (1) and debug (2) are
        // skipped while info (3) through fetal (6) pass.
        if (level < mLevel) {
            return;
        }
        // Iterating over a copy lets outputs be added meanwhile without disturbing this loop.
        Iterator<IFNLoggerOutput> iterator = new ArrayList<>(smOutputList).iterator();
        IFNLoggerOutput output;
        StringBuilder stringBuilder = new StringBuilder(STATIC_PREFIX).append("[").append(tag).append("]");
        if (!TextUtils.isEmpty(mSubTag)) {
            stringBuilder.append("[").append(mSubTag).append("]");
        }
        String prefix = stringBuilder.toString();
        while (iterator.hasNext()) {
            output = iterator.next();
            // A failing output only prints its stack trace, so the remaining outputs still receive
            // the message.
            try {
                if (output != null) {
                    output.log(level, prefix, msg, tr);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }
}
