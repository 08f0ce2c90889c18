package com.alibaba.cloudgame.crash;

import com.alibaba.cloudgame.base.utils.LogUtil;
import com.alibaba.cloudgame.common.AppInfoUtil;
import com.alibaba.cloudgame.crash.info.CrashInfo;
import com.alibaba.cloudgame.crash.sender.CrashSender;
import com.alibaba.cloudgame.crash.strategy.CrashStrategy;

/**
 * The SDK's crash catcher: an uncaught exception that reporting is on for and that the strategy's
 * filters match is sent by the CrashSender; then the handler that was installed before runs.
 */
public class AcgUncaughtExceptionCatcher implements Thread.UncaughtExceptionHandler {
    public static final String TAG = "AcgUncaughtExceptionCatcher";

    public final CrashContext context;
    public final CrashStrategy strategy;
    public final CrashSender sender;
    public final Thread.UncaughtExceptionHandler previous;

    public AcgUncaughtExceptionCatcher(CrashContext context, CrashStrategy strategy, CrashSender sender,
                                       Thread.UncaughtExceptionHandler previous) {
        this.context = context;
        this.strategy = strategy;
        this.sender = sender;
        this.previous = previous;
    }

    /** Installs a catcher in front of the current default handler. */
    public static AcgUncaughtExceptionCatcher install(CrashContext context, CrashStrategy strategy, CrashSender sender) {
        AcgUncaughtExceptionCatcher catcher = new AcgUncaughtExceptionCatcher(context, strategy, sender,
                Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(catcher);
        return catcher;
    }

    /** Sends the crash if it is one to report; returns the crash. */
    public CrashInfo handle(Thread thread, Throwable throwable) {
        CrashInfo crashInfo = CrashInfo.javaCrash(thread, throwable, AppInfoUtil.getProcessName(context.getContext()));
        if (strategy.isEnabled() && strategy.filterJavaCrash(crashInfo)) {
            sender.send(crashInfo);
        } else {
            LogUtil.e(TAG, "crash not reported: " + crashInfo.getEvent());
        }
        return crashInfo;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            handle(thread, throwable);
        } catch (Throwable e) {
            LogUtil.e(TAG, "crash report failed: " + e);
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
