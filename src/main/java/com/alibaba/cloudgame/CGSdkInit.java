/*
 * init runs the SDK setup at most once per process. The synchronized initialized flag is set
 * before any step, so a step that throws is not retried by a later call. The HTTP service is built
 * and set up first because it is both registered for other modules and used below for the
 * crash-config request. The crash catcher is installed before its config arrives; the config is
 * applied later on a worker thread through the strategy object the catcher was given. Monitor
 * events and the agile plugin report are sent last.
 */
package com.alibaba.cloudgame;

import android.app.Application;

import com.alibaba.cloudgame.base.analytics.AnalyticsPaasUtTracker;
import com.alibaba.cloudgame.base.analytics.AnalyticsUtTracker;
import com.alibaba.cloudgame.base.analytics.CGAnalyticsService;
import com.alibaba.cloudgame.base.http.CGHttpRequestService;
import com.alibaba.cloudgame.base.utils.LogUtil;
import com.alibaba.cloudgame.crash.AcgUncaughtExceptionCatcher;
import com.alibaba.cloudgame.crash.CrashContext;
import com.alibaba.cloudgame.crash.sender.CrashSender;
import com.alibaba.cloudgame.crash.strategy.DefaultCrashStrategy;
import com.alibaba.cloudgame.paassdk.BuildConstants;
import com.alibaba.cloudgame.plugin.ReportExtraInfoProvider;
import com.alibaba.cloudgame.service.CloudGameService;
import com.alibaba.cloudgame.service.event.CGGameEventUtil;
import com.alibaba.cloudgame.service.model.CGHttpCallBack;
import com.alibaba.cloudgame.service.model.CGHttpRequest;
import com.alibaba.cloudgame.service.model.CGHttpResponse;
import com.alibaba.cloudgame.service.protocol.CGHttpRequestProtocol;
import com.alibaba.cloudgame.service.protocol.CGPaaSListenerProtocol;
import com.alibaba.cloudgame.service.protocol.CGPaasUTProtocol;
import com.alibaba.cloudgame.service.protocol.CGPluginMonitorProtocol;
import com.alibaba.cloudgame.service.protocol.CGReportExtraInfoProtocol;
import com.alibaba.cloudgame.service.protocol.CGUTProtocol;
import com.ut.device.UTDevice;

import java.util.Map;

/**
 * The SDK's own init, run once: registers its services (game-event listeners, HTTP module, UT
 * trackers, report extra info, plugin monitor) in CloudGameService, starts analytics and installs
 * the crash catcher, whose config is then fetched from the server.
 */
public final class CGSdkInit {
    public static final String TAG = "CGSdkInit";
    public static final String CRASH_CONFIG_API = "getCrashReportConfig";

    /**
     * Read and written only inside the synchronized methods.
     */
    private static boolean initialized;
    /**
     * Null until init reaches the crash step.
     */
    public static AcgUncaughtExceptionCatcher crashCatcher;

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized void init(Application application, String accessKey, String accessSecret) {
        if (initialized) {
            return;
        }
        initialized = true;
        final String sdkVersion = BuildConstants.VERSION_NAME;
        // A listener manager registered before init is kept, not replaced.
        if (CloudGameService.getService(CGPaaSListenerProtocol.class) == null) {
            CloudGameService.registerService(CGPaaSListenerProtocol.class, new CGPaaSListenerManager());
        }
        CGHttpRequestService httpService = new CGHttpRequestService();
        httpService.initHttpRequest(application, accessKey, accessSecret);
        CloudGameService.registerService(CGHttpRequestProtocol.class, httpService);
        CloudGameService.registerService(CGUTProtocol.class, new AnalyticsUtTracker());
        CloudGameService.registerService(CGPaasUTProtocol.class, new AnalyticsPaasUtTracker());

        CGAnalyticsService analytics = CGAnalyticsService.getInstance();
        // Both outcomes only go to the log, and a failure does not stop the remaining steps.
        analytics.init(application, accessKey, "", sdkVersion, "", new CGAnalyticsService.InitListener() {
            @Override
            public void onSuccess() {
                LogUtil.e(TAG, "analytics ready");
            }

            @Override
            public void onFailure(int code, String message) {
                LogUtil.e(TAG, "analytics init failed " + code + " " + message);
            }
        });
        // Made after analytics init: it copies the global args.
        CloudGameService.registerService(CGReportExtraInfoProtocol.class, new ReportExtraInfoProvider());
        analytics.putChainId(CGAnalyticsService.CHAIN_TYPE_INIT);

        CrashContext crashContext = new CrashContext(application, accessKey, sdkVersion, UTDevice.getUtdid(application));
        // The same strategy instance goes to the catcher, the sender and the config callback
        // below, so the fetched config reaches the object they were given.
        final DefaultCrashStrategy strategy = new DefaultCrashStrategy(crashContext);
        crashCatcher = AcgUncaughtExceptionCatcher.install(crashContext, strategy, new CrashSender(crashContext, strategy));
        CGHttpRequest request = new CGHttpRequest();
        request.apiName = CRASH_CONFIG_API;
        request.version = "1.0";
        request.chainType = CGAnalyticsService.CHAIN_TYPE_INIT;
        // Runs on a worker thread. A null result from a failed call leaves the strategy as
        // constructed.
        httpService.asyncRequest(request, new CGHttpCallBack() {
            @Override
            public void callBack(CGHttpResponse result) {
                if (result != null) {
                    strategy.updateCrashConfig(result.dataJson);
                }
            }
        });

        CGGameEventUtil.reportMonitorEvent(CGAnalyticsService.CHAIN_TYPE_INIT, "init", "paas", "init", null,
                "0", "sdk init " + sdkVersion, null);
        // The plugin loader's monitor reports go out as the SDK's init events.
        CloudGameService.registerService(CGPluginMonitorProtocol.class, new CGPluginMonitorProtocol() {
            @Override
            public void report(Map<String, Object> data) {
                // String.valueOf turns a missing monitorType or mPluginName into the text "null".
                CGGameEventUtil.reportMonitorEvent(CGAnalyticsService.CHAIN_TYPE_INIT, "init", "pluginMonitor",
                        String.valueOf(data.get("monitorType")), data, String.valueOf(data.get("mPluginName")), null, null);
            }
        });
        AgilePluginReporter.reportAgilePluginInit(application);
    }
}
