/*
 * Sends each crash through a DefaultReportSender built from the context, at the level the strategy
 * returns at that moment. With no strategy, nothing is sent.
 */
package com.alibaba.cloudgame.crash.sender;

import com.alibaba.cloudgame.base.utils.LogUtil;
import com.alibaba.cloudgame.crash.CrashContext;
import com.alibaba.cloudgame.crash.info.CrashInfo;
import com.alibaba.cloudgame.crash.strategy.CrashStrategy;

public class CrashSender {

    public ReportSender reportSender;
    public CrashStrategy strategy;

    public CrashSender(CrashContext context, CrashStrategy strategy) {
        this.reportSender = new DefaultReportSender(context);
        this.strategy = strategy;
    }

    public void send(CrashInfo crashInfo) {
        LogUtil.e("AcgUncaughtExceptionCatcher", "sendCrash start ");

        if (this.strategy != null) {
            // The level is read again for every crash, so a config update applied to the strategy
            // changes later reports.
            final AcgCrashSenderType level = this.strategy.getReportLevel();
            LogUtil.e("AcgUncaughtExceptionCatcher", "crash send Type " + level.getDescribe());
            reportSender.report(level, crashInfo);
        }
    }

    public void release() {
    }
}
