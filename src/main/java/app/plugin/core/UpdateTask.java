/*
 * Sends one update request for a plugin and turns the outcome into listener callbacks and
 * rescheduling. run builds a PluginRecord of form fields, logs the full query, and passes the url,
 * the fields and an UpdateChecker wrapping a local listener to Downloader.httpClient. That
 * listener clears the updating flag set by InstallTask. It reposts the stored check after
 * updateInterval on a success not of kind 1, or after half the interval on failure, then notifies
 * the plugin's update listeners and dispatches an event.
 */
package app.plugin.core;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import app.net.download.Downloader;
import app.plugin.launch.ErrorInfo;
import app.plugin.track.Event;
import app.plugin.track.EventDispatcher;
import app.plugin.util2.CommonUtils;
import app.update.PluginHolder;
import app.update.PluginRecord;
import app.update.UpdateChecker;
import app.update.UpdateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UpdateTask implements Runnable {

    public final PluginManager manager;
    public final Context context;
    public final PluginInstaller plugin;
    public final String pluginId;

    public UpdateTask(PluginManager manager, Context context, PluginInstaller plugin, String pluginId){
        this.manager = manager;
        this.context = context;
        this.plugin = plugin;
        this.pluginId = pluginId;
    }

    @Override
    public void run() {
        // Every outcome goes through this listener, including the missing-context case below, so
        // updating is always cleared on both paths.
        final UpdateListener wrapped = new UpdateListener() {
            @Override
            public void onSuccess(ErrorInfo errorInfo) {
                plugin.updating = false;
                // A kind 1 result is kept in pendingUpdates and the check is not reposted. Any
                // other result reposts after updateInterval, which is two hours by default.
                if (errorInfo.kind == 1) {
                    manager.pendingUpdates.add(errorInfo);
                } else if (plugin.updateCheckTask != null) {
                    // Removing before posting keeps at most one copy of this task queued on the
                    // handler.
                    manager.mainHandler.removeCallbacks(plugin.updateCheckTask);
                    manager.mainHandler.postDelayed(plugin.updateCheckTask, manager.updateInterval);
                }

                // Holding the lock while iterating keeps installPlugin from adding to a list
                // mid-loop.
                synchronized (manager.updateListeners) {
                    ArrayList<UpdateListener> listeners = manager.updateListeners.get(plugin.pluginName);
                    if (listeners != null) {
                        for (UpdateListener l : listeners) {
                            l.onSuccess(errorInfo);
                        }
                    }
                }
                EventDispatcher.dispatch(Event.create(pluginId, 5, errorInfo));
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                Log.e(CommonUtils.formatTag(pluginId), "update plugin fail, error code: "
                        + errorInfo.code, errorInfo.cause);
                plugin.updating = false;
                if (plugin.updateCheckTask != null) {
                    manager.mainHandler.removeCallbacks(plugin.updateCheckTask);
                    // Failures retry sooner: 7200000 / 2 = 3600000 ms, one hour with the default
                    // interval.
                    manager.mainHandler.postDelayed(plugin.updateCheckTask, manager.updateInterval / 2);
                }

                synchronized (manager.updateListeners) {
                    ArrayList<UpdateListener> listeners = manager.updateListeners.get(plugin.pluginName);
                    if (listeners != null) {
                        for (UpdateListener l : listeners) {
                            l.onFailure(errorInfo);
                        }
                    }
                }
                EventDispatcher.dispatch(Event.create(pluginId, 5, errorInfo));
            }
        };

        String tag = CommonUtils.formatTag(plugin.pluginName);

        PluginRecord record = null;
        // Form fields identify the plugin, its version code and name, the SDK level, the device model
        // and the host package. requestParams entries come after these and replace any with the
        // same key. format is put last, so it is always json.
        if (context != null){
            record = new PluginRecord();
            record.url = app.net.CGService.host("https://upgrade.example") + "/update/resource";
            record.postData = new HashMap<>();
            record.postData.put("code", plugin.pluginName);
            record.postData.put("systemVersion", String.valueOf(Build.VERSION.SDK_INT));
            record.postData.put("version", plugin.getVersionCode());
            record.postData.put("versionName", plugin.getVersionName());
            record.postData.put("appPackageName", context.getPackageName());
            record.postData.put("modelName", Build.MODEL);
            HashMap<String, String> requestParams = PluginHolder.requestParams;
            if (requestParams != null && !requestParams.isEmpty()){
                record.postData.putAll(PluginHolder.requestParams);
            }
            record.postData.put("format", "json");
        }
        // record is null only when context is null. Reporting a failure clears updating and
        // reposts the check at half the interval.
        if (record == null) {
            wrapped.onFailure(new ErrorInfo(plugin.pluginName, -1, 100, new RuntimeException("can not get check update url, the global params has not init?")));
            return;
        }

        // The full query string is built only for the log line. The request gets the url and the
        // form fields separately.
        StringBuilder sb = new StringBuilder(record.url);
        Map<String, String> postData = record.postData;
        if (postData != null) {
            Set<Map.Entry<String, String>> set = postData.entrySet();
            // postData is a HashMap, so the order of fields in the logged query is not fixed.
            sb.append("?");
            boolean first = true;
            for (Map.Entry<String, String> entry: set) {
                if (!first) {
                    sb.append("&");
                }
                first = false;
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(entry.getValue());
            }
        }
        Log.e(tag, "check update url: " + sb.toString());

        // UpdateChecker receives wrapped together with the installer, tag and context, and reports
        // the outcome of the request through wrapped.
        Downloader.httpClient.download(record.url, record.postData, new UpdateChecker(wrapped, plugin, tag, context));
    }
}
