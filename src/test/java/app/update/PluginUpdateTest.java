/*
 * Drives the plugin framework's update check against the local API server. Each test puts a
 * version-3 PluginInstaller straight into a fresh PluginManager, publishes what the server should
 * offer, and registers a listener in updateListeners. It then calls checkAndScheduleUpdate or runs
 * an InstallTask, and checks the listener result, the installer flags, the staged apk on disk and
 * the calls the server recorded. The main looper is driven by hand through Robolectric's shadow
 * looper, and background work is polled for about fifteen seconds.
 */
package app.update;

import app.plugin.testplugin.TestPluginApk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import app.plugin.core.InstallTask;
import app.plugin.core.PluginInstaller;
import app.plugin.core.PluginManager;
import app.plugin.start.DynamicProxyManager;
import app.plugin.launch.ErrorInfo;
import app.plugin.launch.PluginInfo;
import app.plugin.util2.CommonUtils;
import app.storage.path.PathManager;
import stub.server.ApiServer;
import stub.server.UpdateRoutes;

/** A plugin at version 3 is checked against the local update server, which offers 4. */
@RunWith(RobolectricTestRunner.class)
public class PluginUpdateTest {
    private Application app;
    private PluginManager manager;

    @Before
    public void setUp() {
        ApiServer.start();
        app = RuntimeEnvironment.getApplication();
        // Reset before getInstance, because the manager is a static singleton: without this a
        // previous test's plugins, listeners or pending flags would carry over.
        PluginManager.instance = null;
        PathManager.sInternalInstance = null;
        DynamicProxyManager.instance = null;
        manager = PluginManager.getInstance();
        // Set by hand rather than through the SDK's loader, so installers use the test application
        // and its class loader.
        manager.application = app;
        manager.classLoader = app.getClassLoader();
    }

    @Test
    public void checkDownloadsVerifiesAndStagesTheNewVersion() throws Exception {
        PluginInstaller installer = installed("updplugin");
        UpdateRoutes.publish("updplugin", 4, TestPluginApk.build(4));
        AtomicReference<ErrorInfo> success = new AtomicReference<>();
        AtomicReference<ErrorInfo> failure = new AtomicReference<>();
        listen("updplugin", success, failure);

        // The result arrives through the listener. awaitResult first advances the looper fifteen
        // seconds of virtual time, so work posted with a delay up to that long runs, then polls.
        PluginManager.checkAndScheduleUpdate(manager, app, installer);
        awaitResult(success, failure);

        assertNotNull("update failed: " + describe(failure.get()), success.get());
        // Kind 1 with the installed version in message and the offered one in detail: here "3" and
        // "4".
        assertEquals(1, success.get().kind);
        assertEquals("3", success.get().message);
        assertEquals("4", success.get().detail);
        // The new apk is only staged: it sits at the version-4 path, the recorded version name is
        // 4, and the installer is flagged as having a pending update.
        assertTrue(installer.hasPendingUpdate);
        assertTrue(new File(PathManager.getInternalInstance(app).getPluginApkPath("updplugin", "4")).exists());
        assertEquals("4", CommonUtils.getVersionName(app, "updplugin"));
        ApiServer.Call check = lastCall("/update/resource");
        // The check is a form post: code carries the plugin name and version the installed "3".
        assertTrue(check.body, check.body.contains("code=updplugin") && check.body.contains("version=3"));
    }

    @Test
    public void wrongMd5IsReportedAndTheFileDropped() throws Exception {
        PluginInstaller installer = installed("badplugin");
        byte[] apk = TestPluginApk.build(4);
        UpdateRoutes.publish("badplugin", 4, apk);
        // Flipping the low bit of the last byte keeps the size but changes the content. The route
        // then overrides the download, so the bytes served differ from the apk given to publish.
        byte[] tampered = apk.clone();
        tampered[tampered.length - 1] ^= 1;
        ApiServer.route("GET", "/update/apk/badplugin/", call -> ApiServer.Reply.bytes(tampered, "application/octet-stream"));
        AtomicReference<ErrorInfo> success = new AtomicReference<>();
        AtomicReference<ErrorInfo> failure = new AtomicReference<>();
        listen("badplugin", success, failure);

        PluginManager.checkAndScheduleUpdate(manager, app, installer);
        awaitResult(success, failure);

        assertNotNull(failure.get());
        // The failure carries code 103. The mismatched file is not left at the version-4 path, and
        // nothing is marked pending.
        assertEquals(103, failure.get().code);
        assertFalse(new File(PathManager.getInternalInstance(app).getPluginApkPath("badplugin", "4")).exists());
        assertFalse(installer.hasPendingUpdate);
    }

    @Test
    public void theDeviceInfoReachesTheUpdateHostFormEncoded() throws Exception {
        PluginInstaller installer = installed("formplugin");
        // The offered version equals the installed 3 and the payload is one byte; only the request
        // body matters here.
        UpdateRoutes.publish("formplugin", 3, new byte[1]);
        // as the SDK's plugin loader fills it: JSON with the device model URL-encoded
        String deviceInfo = "{\"device_model\":\"Pixel+7+Pro\",\"firmware\":\"14\"}";
        // requestParams is static, so the finally block resets it to null; otherwise later tests
        // would send this device info.
        PluginHolder.requestParams = new HashMap<>();
        PluginHolder.requestParams.put("reqUpdateProperty", deviceInfo);
        AtomicReference<ErrorInfo> success = new AtomicReference<>();
        AtomicReference<ErrorInfo> failure = new AtomicReference<>();
        listen("formplugin", success, failure);

        try {
            PluginManager.checkAndScheduleUpdate(manager, app, installer);
            awaitResult(success, failure);
        } finally {
            PluginHolder.requestParams = null;
        }

        assertNotNull("check failed: " + describe(failure.get()), success.get());
        ApiServer.Call check = lastCall("/update/resource");
        // The JSON is encoded again as a whole. The "+" already inside it becomes %2B, and the
        // quotes and braces are escaped as well.
        assertTrue(check.body, check.body.contains("reqUpdateProperty=" + URLEncoder.encode(deviceInfo, "UTF-8")));
    }

    @Test
    public void withoutNetworkTheCheckIsRescheduledUntilFiveAttempts() {
        PluginInstaller installer = installed("offplugin");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to any code that asks
        // ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(null);

        // The direct run is the first attempt. The eight 15-second idles give the rescheduled
        // attempts two minutes of virtual time to run.
        new InstallTask(manager, app, installer, "offplugin").run();
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        }

        // Attempts stop at five and nothing is left queued on the main looper, so the task stops
        // rescheduling itself.
        assertEquals(5, installer.updateCheckAttempts);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        // No recorded call names this plugin, so no attempt reached the server.
        for (ApiServer.Call call : ApiServer.calls()) {
            assertFalse(call.body, call.body.contains("code=offplugin"));
        }
    }

    /**
     * Registers a version-3 installer under the name with no download or install step; the info
     * has no path or md5.
     */
    private PluginInstaller installed(String name) {
        PluginInfo info = new PluginInfo();
        info.name = name;
        info.version = "3";
        PluginInstaller installer = new PluginInstaller(app.getClassLoader(), app, name, info);
        manager.plugins.put(name, installer);
        return installer;
    }

    /**
     * Replaces any listener list for the name with one that stores each result in the matching
     * reference, for awaitResult to see.
     */
    private void listen(String name, AtomicReference<ErrorInfo> success, AtomicReference<ErrorInfo> failure) {
        ArrayList<UpdateListener> listeners = new ArrayList<>();
        listeners.add(new UpdateListener() {
            @Override
            public void onSuccess(ErrorInfo info) {
                success.set(info);
            }

            @Override
            public void onFailure(ErrorInfo info) {
                failure.set(info);
            }
        });
        manager.updateListeners.put(name, listeners);
    }

    /**
     * One jump in virtual time, then up to 300 rounds of a 50 ms sleep plus looper idling, about
     * fifteen seconds. On time-out it returns quietly with both references null, and the caller's
     * assertions report it.
     */
    private static void awaitResult(AtomicReference<ErrorInfo> success, AtomicReference<ErrorInfo> failure) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        for (int i = 0; i < 300 && success.get() == null && failure.get() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * setUp does not clear the server's call log, so the latest call to the exact path is kept.
     * Fails the test when there is none.
     */
    private static ApiServer.Call lastCall(String path) {
        ApiServer.Call last = null;
        for (ApiServer.Call call : ApiServer.calls()) {
            if (call.path.equals(path)) {
                last = call;
            }
        }
        assertNotNull("no call to " + path, last);
        return last;
    }

    /**
     * Null-safe text for assertion messages: "none", or the code followed by the cause.
     */
    private static String describe(ErrorInfo info) {
        return info == null ? "none" : info.code + " " + info.cause;
    }
}
