/*
 * Stand-in for the EMAS logger library (com.alibaba.sdk.android.logger, not served here): log
 * levels, lowest first.
 */
package com.alibaba.sdk.android.logger;

public enum LogLevel {
    DEBUG, INFO, WARN, ERROR
}
