package com.fensatec.logger;

/**
 * Where FNLogger writes a message: level (1 verbose .. 6 fetal), the "[FN][tag][subTag]" prefix,
 * the message and an optional throwable.
 */
public interface IFNLoggerOutput {
    void log(int level, String prefix, String msg, Throwable tr);
}
