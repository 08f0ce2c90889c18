package examples;

import com.netease.android.cloudgame.AppLauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.plugin.core.PluginInstaller;
import app.plugin.core.PluginManager;
import app.plugin.launch.ErrorInfo;
import app.plugin.launch.PluginInfo;
import app.plugin.testplugin.TestPluginApk;
import app.update.UpdateListener;
import stub.server.ApiServer;
import stub.server.UpdateRoutes;

/**
 * The test plugin, installed at version 3, is checked against the local update
 * server, which offers version N (default 4); the listener's result is printed.
 * mvn -q test-compile exec:java -Dexec.mainClass=examples.PluginUpdateExample [-Dexec.args=N]
 */
public class PluginUpdateExample {
    public static void main(String[] args) {
        System.setProperty("example.version", args.length > 0 ? args[0] : "4");
        AppLauncher.runAndExit(Run.class);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            System.out.println("update server: " + ApiServer.start());
            ShadowStatFs.registerStats("/", 100000, 100000, 100000);
            Application app = RuntimeEnvironment.getApplication();
            PluginManager manager = PluginManager.getInstance();
            manager.application = app;
            manager.classLoader = app.getClassLoader();
            PluginInfo info = new PluginInfo();
            info.name = "testplugin";
            info.version = "3";
            PluginInstaller installer = new PluginInstaller(app.getClassLoader(), app, info.name, info);
            manager.plugins.put(info.name, installer);
            int offered = Integer.parseInt(System.getProperty("example.version"));
            UpdateRoutes.publish(info.name, offered, TestPluginApk.build(offered));
            System.out.println("installed: " + info.name + " version " + installer.getVersionCode() + ", server offers " + offered);

            CountDownLatch done = new CountDownLatch(1);
            ArrayList<UpdateListener> listeners = new ArrayList<>();
            listeners.add(new UpdateListener() {
                @Override
                public void onSuccess(ErrorInfo result) {
                    System.out.println("listener onSuccess: kind " + result.kind + " (1 = update staged), from version "
                            + result.message + " to " + result.detail + ", pending install " + installer.hasPendingUpdate);
                    done.countDown();
                }

                @Override
                public void onFailure(ErrorInfo result) {
                    System.out.println("listener onFailure: code " + result.code + ", " + result.cause);
                    done.countDown();
                }
            });
            manager.updateListeners.put(info.name, listeners);

            PluginManager.checkAndScheduleUpdate(manager, app, installer);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            for (int i = 0; i < 200 && !done.await(50, TimeUnit.MILLISECONDS); i++) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            for (ApiServer.Call call : ApiServer.calls()) {
                if (call.path.startsWith("/update/")) {
                    System.out.println("server saw: " + call);
                }
            }
        }
    }
}
