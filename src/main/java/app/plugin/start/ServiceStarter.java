/*
 * Performs a deferred startService for a plugin service, queued by DynamicProxyHelper.startService
 * through loadPluginThen. run() repeats the component lookup after the plugin has loaded and
 * starts the proxy intent. Failures are only logged, because the caller has already received its
 * ComponentName.
 */
package app.plugin.start;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.plugin.launch.PluginInfo;

public final class ServiceStarter implements Runnable {
    public final Context context;
    public final Intent intent;
    public final PluginInfo pluginMeta;

    public ServiceStarter(Context context, PluginInfo pluginMeta, Intent intent) {
        this.context = context;
        this.pluginMeta = pluginMeta;
        this.intent = intent;
    }

    @Override
    public void run() {
        ComponentRecord service = DynamicProxyHelper.findServiceInfo(context, pluginMeta.name, intent);
        if (service != null) {
            Log.e(DynamicProxyHelper.TAG, "start service: " + intent + ", dynamic service info: " + service.componentInfo.name + ", start it.");
            try {
                Intent proxyIntentService = DynamicProxyManager.getInstance().resolveProxyIntent(service, intent, pluginMeta);
                // Started through the application context, as on the immediate path, so both paths
                // behave alike.
                context.getApplicationContext().startService(proxyIntentService);
            } catch (Exception e) {
                Log.e(DynamicProxyHelper.TAG, "start service fail, intent:" + intent + " service name:" + service.componentInfo.name + " plugin:" + service.plugin.pluginId, e);
            }
        } else {
            Log.e(DynamicProxyHelper.TAG, "start service: " + intent + ", dynamic service info is null, maybe not exist.");
        }
    }
}
