package app.plugin.testplugin;

import android.app.Application;
import android.os.Looper;

import com.alibaba.cloudgame.plugin.CGPluginManager;
import com.calbetra.agileplugin.entity.InstallStep;

import java.io.File;
import java.lang.reflect.Constructor;

import app.plugin.core.InitListener;
import app.plugin.core.PluginManager;
import app.plugin.launch.InstallProgress;
import app.plugin.launch.PluginInfo;
import app.plugin.start.DynamicProxyManager;
import app.plugin.util.Md5Utils;
import app.plugin.util.ProcessUtils;
import app.storage.path.PathManager;
import stub.server.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/** Sets up the plugin framework on the host through the SDK's plugin loader, and installs plugins. */
public final class PluginHost {
    public static final String PLUGIN = "testplugin";

    private PluginHost() {
    }

    /** A fresh PluginManager for the application, set up by the SDK's plugin loader as the game's start does. */
    public static PluginManager init(Application app) throws Exception {
        ApiServer.start();
        PluginManager.instance = null;
        DynamicProxyManager.instance = null;
        PathManager.sInternalInstance = null;
        PathManager.sExternalInstance = null;
        ProcessUtils.currentProcess = null;
        CGPluginManager.mContext = app;
        Constructor<CGPluginManager> constructor = CGPluginManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        CGPluginManager loader = constructor.newInstance();
        // the SDK's own plugins (the same stand-in classes) load in the background: wait, so none installs into a later test
        for (int i = 0; i < 300 && !loader.isAllPluginReady(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return PluginManager.getInstance();
    }

    /** The info of a plugin apk on disk, with dynamic proxies on. */
    public static PluginInfo pluginInfo(File apk) {
        PluginInfo info = new PluginInfo();
        info.name = PLUGIN;
        info.path = apk.getAbsolutePath();
        info.version = "3";
        info.md5 = Md5Utils.md5File(apk);
        info.dynamicProxyEnable = true;
        return info;
    }

    /** Adds and installs the plugin through every step; the result (success or failure), or null on time-out. */
    public static InstallProgress install(PluginManager manager, PluginInfo info) throws InterruptedException {
        final InstallProgress[] result = new InstallProgress[1];
        manager.addPlugin(info, InstallStep.INSTALL_APPLICATION, new InitListener() {
            @Override
            public void onInitFailure(InstallProgress progress) {
                result[0] = progress;
            }

            @Override
            public void onInitSuccess(InstallProgress progress) {
                result[0] = progress;
            }

            @Override
            public void onInitSuspend(InstallProgress progress) {
            }
        }, null);
        for (int i = 0; i < 300 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return result[0];
    }
}
