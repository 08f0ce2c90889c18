/*
 * Stand-in for the EMAS logger library: which levels loggers without their own control print.
 */
package com.alibaba.sdk.android.logger.internal;

import com.alibaba.sdk.android.logger.LogLevel;

public class LogConfig {
    public volatile boolean enabled = true;
    public volatile LogLevel minLevel = LogLevel.DEBUG;

    public boolean isLoggable(LogLevel level) {
        return enabled && level != null && level.ordinal() >= minLevel.ordinal();
    }
}
