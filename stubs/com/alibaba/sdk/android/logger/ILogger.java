/*
 * Stand-in for the EMAS logger library: a log output.
 */
package com.alibaba.sdk.android.logger;

public interface ILogger {
    void print(LogLevel level, String tag, String msg);
}
