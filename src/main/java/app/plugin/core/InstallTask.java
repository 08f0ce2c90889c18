/*
 * Runs on the main handler as the scheduled update check for one plugin. When the network is up,
 * it resets the retry counter and returns if debug mode is on, the plugin is unregistered, already
 * updating or holding an update; otherwise it marks the plugin updating and submits an UpdateTask
 * to the pool. When the network is down, it reposts itself through checkAndScheduleUpdate until
 * updateCheckAttempts reaches the cap.
 */
package app.plugin.core;

import android.content.Context;
import android.util.Log;

import app.net.download.Downloader;
import app.plugin.task.PoolExecutors;
import app.plugin.util.Config;
import app.plugin.util2.CommonUtils;

/**
 * Starts an update check for the target plugin, retrying while the network is unavailable
 * 检查并更新插件的任务
 */
public class InstallTask implements Runnable {

    public final PluginManager manager;
    public final Context context;
    public final PluginInstaller plugin;
    public final String pluginId;

    public InstallTask(PluginManager manager, Context context, PluginInstaller plugin, String pluginId){
        this.manager = manager;
        this.context = context;
        this.plugin = plugin;
        this.pluginId = pluginId;
    }

    @Override
    public void run() {
        if (Downloader.isNetworkAvailable(context)) {
            // Reset before the other checks, so any online run restores the full retry budget for
            // a later offline stretch.
            this.plugin.updateCheckAttempts = 1;
            if (Config.debug) {
                Log.e(CommonUtils.formatTag(pluginId), "is debug mode, forbid plugin update.");
                return;
            }
            if (context == null || pluginId == null) {
                return;
            }
            Context applicationContext = context.getApplicationContext();
            PluginInstaller installer = manager.plugins.get(pluginId);
            if (installer == null) {
                return;
            }
            if (installer.updating) {
                Log.e(CommonUtils.formatTag(pluginId), "the plugin is updating.");
                return;
            }
            if (installer.hasPendingUpdate) {
                Log.e(CommonUtils.formatTag(pluginId), "the plugin has update wait to install.");
                return;
            }
            // Set before submitting, so another check that runs before UpdateTask reports returns
            // at the updating test above. UpdateTask's listener clears it on both success and
            // failure.
            installer.updating = true;
            PoolExecutors.submitTask(new UpdateTask(manager, applicationContext, installer, pluginId), 100);
            return;
        }

        Log.e(CommonUtils.formatTag(plugin.pluginName), "network is unavailable, try again...");
    	int updateCheckAttempts = plugin.updateCheckAttempts;
        // Starting from 1, an offline stretch reposts at counts 1 through 4 and stops at 5. That
        // gives four retries, each 15 seconds after the last.
        if (updateCheckAttempts >= 5) {
        	return;
        }
        plugin.updateCheckAttempts = updateCheckAttempts + 1;

        PluginManager.checkAndScheduleUpdate(manager, context, plugin);
    }
}
