package com.alibaba.cloudgame.crash.config;

/**
 * Whether crash reporting is on, as last set by the remote crash config.
 */
public class CrashReportConfig {
    public static volatile boolean reportEnabled;
}
