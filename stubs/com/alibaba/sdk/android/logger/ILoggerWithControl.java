/*
 * Stand-in for the EMAS logger library: a log output that decides itself what it prints.
 */
package com.alibaba.sdk.android.logger;

public interface ILoggerWithControl extends ILogger {
    boolean isEnabled();

    boolean isPrint(LogLevel level);
}
