/*
 * Exercises the SDK's analytics backends, crash reporter, gateway time lookup and request signer
 * against the local API server started in setUp. Requests go out in the background, so awaitCall
 * polls the server's recorded calls for one with a matching path prefix and body fragment. Tests
 * that need the SDK's HTTP service first register a fresh CGHttpRequestService with
 * CloudGameService. The SLS test changes the cluster type on the shared CGConfig instance and puts
 * it back in a finally block.
 */
package com.alibaba.cloudgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.alibaba.cloudgame.base.analytics.CGAnalyticsService;
import com.alibaba.cloudgame.base.analytics.impl.sls.SlsAnalyticsService;
import com.alibaba.cloudgame.base.global.CGConfig;
import com.alibaba.cloudgame.base.http.CGHttpRequestService;
import com.alibaba.cloudgame.crash.AcgUncaughtExceptionCatcher;
import com.alibaba.cloudgame.crash.CrashContext;
import com.alibaba.cloudgame.crash.info.CrashInfo;
import com.alibaba.cloudgame.crash.sender.CrashSender;
import com.alibaba.cloudgame.crash.strategy.DefaultCrashStrategy;
import com.alibaba.cloudgame.service.CloudGameService;
import com.alibaba.cloudgame.service.model.CGServiceClusterType;
import com.alibaba.cloudgame.service.protocol.CGHttpRequestProtocol;
import com.alibaba.emas.mtop.mtop.global.MtopConfig;
import com.alibaba.emas.mtop.mtop.util.ServerTimeUtil;
import com.alibaba.sdk.android.tbrest.sign.Signer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stub.server.ApiServer;

/** The SDK's analytics, crash reporting and library pieces against the local server. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    private Application app;

    @Before
    public void setUp() {
        ApiServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Scans the whole call log every 50 ms for up to 200 rounds, about ten seconds; a null
     * bodyPart matches any body. It returns the first match in log order, which may come from an
     * earlier test, and null on time-out so the caller's assertNotNull fails.
     */
    private static ApiServer.Call awaitCall(String pathPrefix, String bodyPart) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (ApiServer.Call call : ApiServer.calls()) {
                if (call.path.startsWith(pathPrefix) && (bodyPart == null || call.body.contains(bodyPart))) {
                    return call;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Makes an HTTP service built with test keys the provider of CGHttpRequestProtocol, so code
     * that resolves that protocol through CloudGameService gets it.
     */
    private CGHttpRequestService registerHttp() {
        CGHttpRequestService http = new CGHttpRequestService();
        http.initHttpRequest(app, "ak-test", "sk-test");
        CloudGameService.registerService(CGHttpRequestProtocol.class, http);
        return http;
    }

    /**
     * Counts down only on success. A failure leaves the latch at 1, so the caller's bounded await
     * returns false and the assertion fails.
     */
    private static CGAnalyticsService.InitListener latchListener(CountDownLatch latch) {
        return new CGAnalyticsService.InitListener() {
            @Override
            public void onSuccess() {
                latch.countDown();
            }

            @Override
            public void onFailure(int code, String message) {
            }
        };
    }

    @Test
    public void sdkInitJoinsEventsToTheAlicloudBackend() throws Exception {
        // After init, the analytics singleton must be the AlicloudAnalyticsService implementation.
        CGSdkInit.init(app, "ak-init", "sk-init");
        assertTrue(CGAnalyticsService.getInstance() instanceof com.alibaba.cloudgame.base.analytics.impl.alicloud.AlicloudAnalyticsService);
        // Through the tracker that init registers (init may have run earlier in this JVM).
        com.alibaba.cloudgame.service.event.CGGameEventUtil.reportMonitorEvent("0", "event", "unitEntity", null, null, "unit-code", "unit-msg", null);
        // The upload body must hold the event's own code and, alongside it, the 65505_anomaly tag.
        ApiServer.Call upload = awaitCall("/upload", "unit-code");
        assertNotNull("event posted to the EMAS host", upload);
        assertTrue(upload.body.contains("65505_anomaly"));

        // HashMap accepts a null value; the event must still be posted with it.
        Map<String, Object> withNull = new HashMap<>();
        withNull.put("entity", null);
        withNull.put("args", "unit-null-entity");
        CGAnalyticsService.getInstance().commitEvent("alicgPaaS", "unitPhase", withNull);
        assertNotNull("an event with a null value is posted too", awaitCall("/upload", "unit-null-entity"));
    }

    @Test
    public void slsBackendFetchesCredentialsAndSendsEvents() throws Exception {
        registerHttp();
        // Switched on the shared config for this test only. The finally block restores
        // CO_CONSTRUCTION_CLUSTER so later tests see that value.
        CGConfig.getInstance().setServiceClusterType(CGServiceClusterType.CLUSTER_VERSION_2);
        try {
            CountDownLatch ready = new CountDownLatch(1);
            SlsAnalyticsService sls = new SlsAnalyticsService();
            // Init fetches its config from the gateway and then counts the latch down. The wait is
            // capped at ten seconds.
            sls.init(app, "ak-sls", "", "1.0", "", latchListener(ready));
            assertTrue(ready.await(10, TimeUnit.SECONDS));
            assertNotNull(awaitCall("/gw/getSlsConfig/1.0/", null));

            Map<String, Object> event = new HashMap<>();
            event.put("entity", "unitEntity");
            sls.commitEvent("unitPage", "unitPhase", event);
            ApiServer.Call track = awaitCall("/logstores/paas-sdk-android/track", "unitPhase");
            assertNotNull("event posted to the SLS endpoint", track);
            // The track request carries the token from the fetched config in its
            // x-acs-security-token header.
            assertEquals(sls.configObject.token, stub.server.SdkRoutes.header(track, "x-acs-security-token"));
        } finally {
            CGConfig.getInstance().setServiceClusterType(CGServiceClusterType.CO_CONSTRUCTION_CLUSTER);
        }
    }

    /**
     * The exception's only stack frame is in the given class, so the crash filter sees exactly
     * that class name.
     */
    private static Throwable crashAt(String className) {
        RuntimeException e = new IllegalStateException("boom in " + className);
        e.setStackTrace(new StackTraceElement[]{new StackTraceElement(className, "run", "X.java", 1)});
        return e;
    }

    @Test
    public void crashIsSentOnlyWhenTheRemoteConfigFiltersMatch() throws Exception {
        registerHttp();
        CrashContext context = new CrashContext(app, "ak-crash", "1.0", "utdid-1");
        DefaultCrashStrategy strategy = new DefaultCrashStrategy(context);
        // No level in the config: the default level applies.
        strategy.updateCrashConfig("{\"enableCrashReport\":true,\"javaCrashFilter\":\"com.alibaba.cloudgame\"}");
        AcgUncaughtExceptionCatcher catcher = new AcgUncaughtExceptionCatcher(context, strategy, new CrashSender(context, strategy), null);

        // "app.game.Screen" does not contain the filter text, so the crash is handled but not
        // sent; the Engine class does contain it and is sent.
        CrashInfo appCrash = catcher.handle(Thread.currentThread(), crashAt("app.game.Screen"));
        assertFalse(appCrash.isSent());
        CrashInfo sdkCrash = catcher.handle(Thread.currentThread(), crashAt("com.alibaba.cloudgame.Engine"));
        assertTrue(sdkCrash.isSent());
        assertEquals("com.alibaba.cloudgame", sdkCrash.getMatchedFilter());
        // The sent crash reaches a logstore path with the crashing class name in its body.
        assertNotNull("crash posted to the SLS endpoint", awaitCall("/logstores/", "com.alibaba.cloudgame.Engine"));
    }

    @Test
    public void mtopConfigReadsTheServerTime() throws Exception {
        MtopConfig config = new MtopConfig.Builder().instanceId("unit").context(app).appKey("key-1").appSecret("secret-1").build();
        config.initConfig();
        // The server time must fall between two local clock readings taken around the lookup.
        long before = System.currentTimeMillis();
        long serverTime = ServerTimeUtil.getServerTime(config);
        assertTrue(serverTime >= before && serverTime <= System.currentTimeMillis());

        // A gateway without the time API answers 404 with no body.
        ApiServer.route("GET", "/no-time/", call -> ApiServer.Reply.status(404, null));
        MtopConfig noTime = new MtopConfig.Builder().instanceId("unit-404").context(app).appKey("key-1").appSecret("secret-1").entrance("no-time").build();
        noTime.initConfig();
        // A 404 with no body yields -1 rather than an exception.
        assertEquals(-1, ServerTimeUtil.getServerTime(noTime));
    }

    @Test
    public void signerUsesTheCallersSecret() {
        // RFC 2202 HMAC-SHA1 test case 2.
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
                new Signer("app", "Jefe", true).sign("what do ya want for nothing?"));
        // A null secret makes sign return null instead of a digest.
        assertNull(new Signer("app", null, true).sign("x"));
    }
}
