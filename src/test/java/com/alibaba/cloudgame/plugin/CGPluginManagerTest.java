/*
 * Runs the SDK's plugin loader, CGPluginManager, over the plugin framework, with plugin apks and
 * updates served by the local API server. newManager resets the loader's statics and the framework
 * singletons, then builds a loader through its private constructor, which starts loading at once.
 * Results are read from three places: game-event broadcasts recorded by the shadow application,
 * actions reported to the Lifecycle listener registered in setUp, and calls the server recorded.
 * waitFor polls with real sleeps while idling the main looper, and tearDown restores the shared
 * routes and unregisters the listener.
 */
package com.alibaba.cloudgame.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.cloudgame.CGSdkInit;
import com.alibaba.cloudgame.plugin.network.DnsResponse;
import com.alibaba.cloudgame.service.CloudGameService;
import com.alibaba.cloudgame.service.event.CGGameEventUtil;
import com.alibaba.cloudgame.service.protocol.CGPaaSListener;
import com.alibaba.cloudgame.service.protocol.CGPaaSListenerProtocol;
import com.alibaba.fastjson.JSON;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.net.download.Downloader;
import app.net.download.FileDownloader;
import app.net.download.HttpClient;
import app.net.download.HttpResponse;
import app.plugin.core.PluginManager;
import app.plugin.start.DynamicProxyManager;
import app.storage.path.PathManager;
import stub.server.ApiServer;
import stub.server.PluginRoutes;
import stub.server.UpdateRoutes;
import app.plugin.testplugin.TestPluginApk;
import com.taobao.downloader.util.Md5Util;
import java.io.File;

/** The SDK's plugin loader over the framework, with its plugins from the local server. */
@RunWith(RobolectricTestRunner.class)
public class CGPluginManagerTest {
    private Application app;
    /**
     * A CopyOnWriteArrayList, because the loader may report from other threads while the test
     * thread reads.
     */
    private final List<String> lifecycle = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        ApiServer.start();
        // Cleared so that request counts and lookups see only this test's calls.
        ApiServer.clearCalls();
        app = RuntimeEnvironment.getApplication();
        PluginManager.instance = null;
        CloudGameService.registerService(CGPaaSListenerProtocol.class, new Lifecycle());
    }

    @After
    public void tearDown() {
        // The routes belong to the shared server, so the joystick payload and update offers that
        // tests publish are undone here.
        PluginRoutes.publish("joystick-plugin.apk", null);
        UpdateRoutes.clear();
        CloudGameService.registerService(CGPaaSListenerProtocol.class, null);
    }

    @Test
    public void allPluginsReadyBroadcastSuccessAndNoTimeout() throws Exception {
        CGPluginManager manager = newManager();
        manager.startTimeout();

        waitFor(manager::isAllPluginReady);
        // Idling a second past the timeout lets it fire if it is still pending; this test expects
        // it never to broadcast 301010.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(manager.timeoutMillis + 1000));

        List<String> codes = broadcastCodes();
        assertTrue(codes.toString(), codes.contains("301020"));
        assertFalse(codes.toString(), codes.contains("301010"));
        // isPluginSuccessByIsv must hold for both 1 and 2.
        assertTrue(manager.isPluginSuccessByIsv(1));
        assertTrue(manager.isPluginSuccessByIsv(2));
        assertTrue(requested("/plugins/acgse-plugin.apk"));
    }

    @Test
    public void anUpdateIsDownloadedThroughTheSdkQueue() throws Exception {
        // Version 4 is offered, which is newer than the loader's installed plugin, so the update
        // check finds it.
        UpdateRoutes.publish(CGPluginManager.ACGSE_PLUGIN, 4, TestPluginApk.build(4));
        CGPluginManager manager = newManager();
        waitFor(manager::isAllPluginReady);

        // The download is expected in the app's acgdownload folder, named by the md5 of its URL
        // plus ".apk".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        String url = System.getProperty("cloudgame.host") + "/update/apk/" + CGPluginManager.ACGSE_PLUGIN + "/4";
        waitFor(() -> new File(app.getDir("acgdownload", 0), Md5Util.computeMD5(url) + ".apk").exists());

        // The check request for this plugin must carry the reqUpdateProperty field.
        boolean deviceInfoSent = false;
        for (ApiServer.Call call : ApiServer.calls()) {
            deviceInfoSent |= call.path.equals("/update/resource") && call.body.contains("code=acgse-plugin")
                    && call.body.contains("reqUpdateProperty=");
        }
        assertTrue(deviceInfoSent);
    }

    @Test
    public void aDownloadThatCannotBeCopiedToItsFolderIsAnError() throws Exception {
        newManager();
        List<Object> results = new CopyOnWriteArrayList<>();
        String url = System.getProperty("cloudgame.host") + "/plugins/acgse-plugin.apk";
        // The target folder under the cache dir is never created, so the download must end in
        // onError rather than onFinished.
        Downloader.fileDownloader.downloadFile(url, new File(app.getCacheDir(), "missing").getPath(), "plugin.apk", new FileDownloader.FileListener() {
            @Override
            public void onFinished(File file) {
                results.add(file);
            }

            @Override
            public void onError(Exception e) {
                results.add(e);
            }
        });

        waitFor(() -> !results.isEmpty());
        assertTrue(results.toString(), results.get(0) instanceof Exception);
    }

    @Test
    public void aFailingPluginIsRetriedOnceThenInitFails() throws Exception {
        // Bytes that are not an apk make every install of the joystick plugin fail.
        PluginRoutes.publish("joystick-plugin.apk", "not an apk".getBytes());
        CGPluginManager manager = newManager();
        manager.startTimeout();

        // Waits for the loader to report action 103030 to the lifecycle listener, then runs
        // whatever that posted.
        waitFor(() -> lifecycle.contains("103030"));
        shadowOf(Looper.getMainLooper()).idle();

        // Two installs: the first attempt and a single retry.
        assertEquals(2, manager.pluginDataMap.get(CGPluginManager.JOYSTICK_PLUGIN).mCurrentInstallCount);
        assertFalse(manager.isAllPluginReady());
        assertTrue(broadcastCodes().contains("301050"));
    }

    @Test
    public void pluginsNotLoadedInTimeAreReportedToTheServer() throws Exception {
        // The analytics are set up first, so the timeout report is also uploaded, not only
        // broadcast.
        CGSdkInit.init(app, "ak-plugins", "sk-plugins");
        CGPluginManager manager = newManager();
        manager.startTimeout();
        // Virtual time jumps straight to the timeout, which fires with no real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(manager.timeoutMillis));

        assertTrue(broadcastCodes().contains("301010"));
        waitFor(() -> uploaded("301010") && uploaded("CGPluginStart"));
    }

    @Test
    public void dnsAnswerIsFetchedOnceAndKeptForTheDay() throws Exception {
        CGPluginManager manager = newManager();
        String url = System.getProperty("cloudgame.host") + "/update/resource";
        HashMap<String, String> params = new HashMap<>();
        params.put("code", "acgse-plugin");
        params.put("version", "3");
        List<String> bodies = new ArrayList<>();
        // Both downloads share one client. The first resolves the host and the second reuses the
        // cached answer, so the resolver is called once.
        for (int i = 0; i < 2; i++) {
            Downloader.httpClient.download(url, params, new HttpClient.ResponseListener() {
                @Override
                public void onSuccess(HttpResponse response) {
                    bodies.add("ok");
                }

                @Override
                public void onError(Exception e) {
                    bodies.add(String.valueOf(e));
                }
            });
        }

        // Both callbacks ran before download returned, so the list is complete without waiting.
        assertEquals("[ok, ok]", bodies.toString());
        assertEquals(1, count("/ACCOUNT_ID/resolve"));
        assertEquals("127.0.0.1", manager.getDnsIp("https://download.example/x.apk"));
        DnsResponse saved = JSON.parseObject(CGPluginManager.getPreference(app, CGPluginManager.DNS_PREF_KEY), DnsResponse.class);
        // The answer is saved with today's date as its validity.
        assertEquals(CGPluginManager.getCurrentDate(), saved.mValidTime);

        // A new loader loads a stored answer dated today but drops one dated any earlier day, such
        // as 2000-01-01.
        assertNotNull(newManager().dnsResponse);
        saved.mValidTime = "2000-01-01";
        CGPluginManager.savePreference(app, CGPluginManager.DNS_PREF_KEY, JSON.toJSONString(saved));
        assertNull(newManager().dnsResponse);
    }

    @Test
    public void networkChangeReloadsPluginsNotReady() throws Exception {
        // Joystick fails first; then the routes are restored, so only a reload can make it ready.
        PluginRoutes.publish("joystick-plugin.apk", "not an apk".getBytes());
        CGPluginManager manager = newManager();
        waitFor(() -> lifecycle.contains("103030"));
        PluginRoutes.publish("joystick-plugin.apk", null);
        UpdateRoutes.clear();

        Intent change = new Intent(CGPluginManager.CONNECTIVITY_ACTION);
        app.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
        // The first broadcast does not make everything ready synchronously; a second broadcast
        // follows before the wait.
        assertFalse(manager.isAllPluginReady());
        app.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();

        waitFor(manager::isAllPluginReady);
        assertTrue(manager.pluginDataMap.get(CGPluginManager.JOYSTICK_PLUGIN).mIsPluginReady);
    }

    /**
     * Resets the static context, handler id "init", callback and framework singletons, then calls
     * the private constructor by reflection so each test starts from the same state.
     */
    private CGPluginManager newManager() throws Exception {
        CGPluginManager.mContext = app;
        CGPluginManager.mInitHandlerId = "init";
        CGPluginManager.mPluginCallBack = null;
        PluginManager.instance = null;
        PathManager.sInternalInstance = null;
        DynamicProxyManager.instance = null;
        Constructor<CGPluginManager> constructor = CGPluginManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /**
     * Collects the code extra of each game-event broadcast in send order, including those from
     * earlier loaders in the same test.
     */
    private List<String> broadcastCodes() {
        List<String> codes = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (CGGameEventUtil.ACTION_GAME_EVENT.equals(intent.getAction())) {
                codes.add(intent.getStringExtra("code"));
            }
        }
        return codes;
    }

    private static boolean uploaded(String text) {
        for (ApiServer.Call call : ApiServer.calls()) {
            if (call.path.equals("/upload") && call.body.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean requested(String path) {
        return count(path) > 0;
    }

    /**
     * Counts calls whose path equals the given one exactly, not by prefix.
     */
    private static int count(String path) {
        int n = 0;
        for (ApiServer.Call call : ApiServer.calls()) {
            if (call.path.equals(path)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Polls up to 1200 rounds of a 25 ms sleep plus a looper idle, about thirty seconds. It then
     * asserts once more, so a time-out fails with "timed out".
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Records the codes the loader reports to the SDK lifecycle. */
    private class Lifecycle implements CGPaaSListenerProtocol {
        @Override
        public boolean addListener(CGPaaSListener paaSListener) {
            // Listener management is unused; only onListener records anything.
            return false;
        }

        @Override
        public boolean removeListener(CGPaaSListener paaSListener) {
            return false;
        }

        @Override
        public List<CGPaaSListener> getListeners() {
            return new ArrayList<>();
        }

        @Override
        public void onListener(String tag, String recordId, String tab, String action, Object object) {
            // Only the action is kept; codes such as 103030 arrive here.
            lifecycle.add(action);
        }

        @Override
        public void clearData() {
        }
    }
}
