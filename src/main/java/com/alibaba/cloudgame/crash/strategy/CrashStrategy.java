package com.alibaba.cloudgame.crash.strategy;

import com.alibaba.cloudgame.crash.info.CrashInfo;
import com.alibaba.cloudgame.crash.sender.AcgCrashSenderType;

/**
 * Decides which crashes are reported and how much of each.
 */
public interface CrashStrategy {
    void setJavaCrashFilter(String[] javaCrashFilters);

    void setNativeCrashFilter(String[] nativeCrashFilters);

    /** True when the Java crash is one to report. */
    boolean filterJavaCrash(CrashInfo crashInfo);

    boolean isEnabled();

    AcgCrashSenderType getReportLevel();

    void updateCrashConfig(String configJson);
}
