/*
 * Turns a crash into a field map and commits it twice to an SLS-backed analytics service: once as
 * a remote log whose entity is the crash type, and once as a game event that nests the same map
 * under params. report builds the map, letting the send level pick the extra fields, then calls
 * sendRemoteLog and then reportToGameEvent, and marks the crash sent. The analytics service is
 * created and initialised in the constructor. Its init result is only logged, and report neither
 * waits for it nor checks it.
 */
package com.alibaba.cloudgame.crash.sender;

import android.os.Build;

import com.alibaba.cloudgame.base.analytics.CGAnalyticsService;
import com.alibaba.cloudgame.base.analytics.impl.sls.SlsAnalyticsService;
import com.alibaba.cloudgame.base.utils.LogUtil;
import com.alibaba.cloudgame.crash.CrashContext;
import com.alibaba.cloudgame.crash.info.CrashInfo;
import com.alibaba.cloudgame.service.event.CGGameEventUtil;

import java.util.HashMap;
import java.util.Map;

public class DefaultReportSender implements ReportSender {

    public CGAnalyticsService analytics;
    public CrashContext context;

    public DefaultReportSender(CrashContext context) {
        this.context = context;
        analytics = new SlsAnalyticsService();
        analytics.init(this.context.getContext(), this.context.getAccessKey(), "", this.context.getSdkVersion(), "", new CGAnalyticsService.InitListener() {
            @Override
            public void onSuccess() {
                LogUtil.e("AcgUncaughtExceptionCatcher", "DefaultReportSender init Success ");
            }

            @Override
            public void onFailure(int code, String message) {
                LogUtil.e("AcgUncaughtExceptionCatcher", "DefaultReportSender init fail ");
            }
        });
    }

    /**
     * Java crashes and "NativeCrash" get one fixed event code each. Any other type leaves code
     * null, and that null is still put into args.
     */
    private void reportToGameEvent(String crashType, Map<String, Object> map) {
        String code = null;
        if (CrashInfo.TYPE_JAVA.equals(crashType)) {
            code = "2809011";
        } else if ("NativeCrash".equals(crashType)) {
            code = "2809012";
        }

        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("api", "280");
        args.put("code", code);
        args.put("msg", crashType);
        if (map != null) {
            args.put("params", map);
        }
        // If fetching the timestamp offset or the extra info throws, the error is printed and
        // skipped, so the event still goes out with the normal args.
        try {
            CGGameEventUtil.putCGGlobalInfo("timestampOffset", CGAnalyticsService.getInstance().getTimestampOffset());
            args.putAll(CGGameEventUtil.getReportExtraInfo(CGAnalyticsService.CHAIN_TYPE_GAMING));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Normal args are added last, so on a key clash they replace values from the extra info.
        args.putAll(CGAnalyticsService.getInstance().getNormalArgs(CGAnalyticsService.CHAIN_TYPE_GAMING));
        if (analytics != null) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("entity", "broadCast");
            params.put("args", args);
            analytics.commitEvent("alicgPaaS", "event", params);
        }

    }

    /**
     * The crash type goes in as the event's entity.
     */
    private void sendRemoteLog(String taskKey, String entity, Map<String, Object> data) {
        String msg = "mCgAnalyticsService is null";
        if (analytics != null) {
            HashMap<String, Object> params = new HashMap<String, Object>(2);
            params.put("entity", entity);
            params.put("args", data);
            analytics.commitEvent("AliPaaS", taskKey, params);
            msg = "crash send by remote log";
        }

        LogUtil.e("AcgUncaughtExceptionCatcher", msg);
    }

    @Override
    public boolean report(AcgCrashSenderType sendType, CrashInfo crashInfo) {

        // The capacity of 4 is only a hint; the map grows to hold the 10 base keys plus the level
        // extras.
        Map<String, Object> map = new HashMap<String, Object>(4);
        map.put("utdid", this.context.getUtdid());
        map.put("access_key", this.context.getAccessKey());
        map.put("sdk_version", this.context.getSdkVersion());
        map.put("chain_type", "1");
        map.put("chain_id", "1");
        map.put("os_type", "Android");
        map.put("os_version", Build.VERSION.RELEASE);
        map.put("crash_time", crashInfo.getCrashTime());
        map.put("crash_type", crashInfo.getCrashType());
        map.put("event", crashInfo.getEvent());

        // SEND_ALL adds process, thread and device fields and then falls into the stack.
        // SEND_STACK adds only the stack. SEND_CRASH_EVENT matches no case and keeps just the 10
        // base fields.
        switch (sendType) {
            case SEND_ALL:

                map.put("process_name", crashInfo.getProcessName());
                map.put("thread_name", crashInfo.getThreadName());
                map.put("brand", Build.BRAND);
                map.put("model", Build.MODEL);
                map.put("cpu_abi", Build.CPU_ABI);
                // SEND_ALL also carries the stack, so fall through
            case SEND_STACK:
                map.put("crash_stack", crashInfo.getCrashStack());

        }

        LogUtil.e("AcgUncaughtExceptionCatcher", "DefaultReportSender AcgCrashReport : " +
                crashInfo.toString());

        String crashType = crashInfo.getCrashType();

        // Both sends get the same map object: first the remote log, then the game event.
        sendRemoteLog("PaaSSDKCrash", crashType, map);
        reportToGameEvent(crashType, map);
        // The crash is marked sent once both commits are handed over, and report returns true
        // whatever they do.
        crashInfo.markSent();

        return true;
    }
}
