/*
 * Logging contract: subTag, enabled and level return an IFNLogger so settings can be chained, and
 * each of the six levels offers the same three forms: message with throwable, message alone, or
 * throwable alone.
 */
package com.fensatec.logger;

/**
 * A tagged logger. Levels: 1 verbose, 2 debug, 3 info, 4 warn, 5 error, 6 fetal.
 */
public interface IFNLogger {
    IFNLogger subTag(String subTag);

    IFNLogger enabled(boolean enabled);

    IFNLogger level(int level);

    void fetal(String msg, Throwable tr);

    void fetal(String msg);

    void fetal(Throwable tr);

    void error(String msg, Throwable tr);

    void error(String msg);

    void error(Throwable tr);

    void warn(String msg, Throwable tr);

    void warn(String msg);

    void warn(Throwable tr);

    void info(String msg, Throwable tr);

    void info(String msg);

    void info(Throwable tr);

    void debug(String msg, Throwable tr);

    void debug(String msg);

    void debug(Throwable tr);

    void verbose(String msg, Throwable tr);

    void verbose(String msg);

    void verbose(Throwable tr);
}
