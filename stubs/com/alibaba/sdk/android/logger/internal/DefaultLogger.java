/*
 * Stand-in for the EMAS logger library: the logger in place while none is set; it prints nothing.
 */
package com.alibaba.sdk.android.logger.internal;

import com.alibaba.sdk.android.logger.ILogger;
import com.alibaba.sdk.android.logger.LogLevel;

public class DefaultLogger implements ILogger {
    @Override
    public void print(LogLevel level, String tag, String msg) {
    }
}
