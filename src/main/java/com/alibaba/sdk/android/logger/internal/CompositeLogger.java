/*
 * Sends each log line to one main logger plus any number of extra loggers, checking for each
 * logger whether the level is allowed. canLog decides for one logger. isLoggable reports true when
 * any logger would accept the level, and print writes to every logger that accepts it. An error in
 * one logger is swallowed, so it never stops the other loggers or reaches the caller.
 */
package com.alibaba.sdk.android.logger.internal;

import com.alibaba.sdk.android.logger.ILogger;
import com.alibaba.sdk.android.logger.ILoggerWithControl;
import com.alibaba.sdk.android.logger.LogLevel;

import java.util.ArrayList;

public class CompositeLogger implements ILogger {

    public static final ILogger NO_OP = new DefaultLogger();

    public ILogger currentLogger = NO_OP;
    public LogConfig config;

    public ArrayList<ILogger> extraLoggers = new ArrayList<ILogger>();

    public CompositeLogger(LogConfig config) {
        this.config = config;
    }

    // Loggers with their own control decide themselves, others follow the config
    private boolean canLog(ILogger logger, LogLevel level) {
        // If isEnabled or isPrint throws, the catch falls through to return false. A null logger
        // takes the else branch and is judged by the config.
        if (logger != null && logger instanceof ILoggerWithControl) {
            try {
                return ((ILoggerWithControl) logger).isEnabled() && ((ILoggerWithControl) logger).isPrint(level);
            } catch (Throwable e) {
            }
        } else {
            return config.isLoggable(level);
        }
        return false;
    }

    public void setLogger(ILogger logger) {
        // Mapping null to NO_OP keeps currentLogger non-null for print.
        currentLogger = logger == null ? NO_OP : logger;
    }

    public boolean isLoggable(LogLevel level) {
        if (canLog(currentLogger, level)) {
            return true;
        }

        try {
            for (ILogger extraLogger : extraLoggers) {
                if (canLog(extraLogger, level)) {
                    return true;
                }
            }
        } catch (Throwable e) {}

        return false;
    }

    /**
     * Duplicates are allowed, and a logger added twice prints twice; removeLogger removes only one
     * occurrence.
     */
    public void addLogger(ILogger logger) {
        if (logger != null) {
            extraLoggers.add(logger);
        }
    }

    public void removeLogger(ILogger logger){
        if (logger != null) {
            extraLoggers.remove(logger);
        }
    }

    @Override
    public void print(LogLevel level, String tag, String msg) {
        if (canLog(currentLogger, level)) {
            try {
                currentLogger.print(level, tag, msg);
            } catch (Throwable e) {}
        }

        // If the list changes while it is being iterated, the resulting exception is swallowed and
        // the remaining extra loggers are skipped for this message.
        try {
            for (ILogger extraLogger : extraLoggers) {
                if (canLog(extraLogger, level)) {
                    try {
                        extraLogger.print(level, tag, msg);
                    } catch (Throwable e) {}
                }
            }
        } catch (Throwable e) {}
    }
}
