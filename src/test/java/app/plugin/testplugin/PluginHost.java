package app.plugin.testplugin;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.calbetra.agileplugin.entity.InstallStep;
import com.calbetra.agileplugin.redirect.HostRedirect;

import java.io.File;

import app.plugin.core.InitListener;
import app.plugin.core.PluginManager;
import app.plugin.launch.InstallProgress;
import app.plugin.launch.PluginInfo;
import app.plugin.start.DynamicProxyManager;
import app.plugin.util.Md5Utils;
import app.plugin.util.ProcessUtils;
import app.storage.path.PathManager;

import static org.robolectric.Shadows.shadowOf;

/** Sets up the plugin framework on the host as the SDK's plugin loader does, and installs plugins. */
public final class PluginHost {
    public static final String PLUGIN = "testplugin";

    private PluginHost() {
    }

    /** A fresh PluginManager for the application, with the host's proxy slots loaded. */
    public static PluginManager init(Application app) throws Exception {
        PluginManager.instance = null;
        DynamicProxyManager.instance = null;
        PathManager.sInternalInstance = null;
        PathManager.sExternalInstance = null;
        ProcessUtils.currentProcess = null;
        HostRedirect.init(app);
        PluginManager manager = PluginManager.getInstance();
        manager.application = app;
        manager.classLoader = PluginHost.class.getClassLoader();
        manager.ready = true;
        PackageManager pm = app.getPackageManager();
        PackageInfo host = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_META_DATA);
        PackageInfo components = pm.getPackageInfo(app.getPackageName(),
                PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS);
        host.activities = components.activities;
        host.services = components.services;
        host.providers = components.providers;
        DynamicProxyManager.getInstance().loadPackage(app, host);
        return manager;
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
