/*
 * Stand-in for the EMAS logger library: turns a call's arguments into printed lines.
 */
package com.alibaba.sdk.android.logger.interceptor;

import com.alibaba.sdk.android.logger.ILogger;
import com.alibaba.sdk.android.logger.LogLevel;

public interface LogInterceptor {
    void print(LogLevel level, String tag, Object[] args, ILogger logger);
}
