/*
 * Sends one crash at the given sender type and answers with a boolean outcome.
 */
package com.alibaba.cloudgame.crash.sender;

import com.alibaba.cloudgame.crash.info.CrashInfo;

public interface ReportSender {
    boolean report(AcgCrashSenderType sendType, CrashInfo crashInfo);
}
