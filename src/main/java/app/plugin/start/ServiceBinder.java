/*
 * Performs a deferred bindService for a plugin service. DynamicProxyHelper.bindService passes it
 * to loadPluginThen, and run() repeats the lookup once the plugin's package is loaded. The bind
 * result is discarded, because the original call has already returned false. A failure, or a
 * service that is still missing, is only logged.
 */
package app.plugin.start;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import app.plugin.launch.PluginInfo;

public final class ServiceBinder implements Runnable {
    public final Context context;
    public final Intent intent;
    public final ServiceConnection connection;
    public final PluginInfo pluginMeta;
    public final int flags;

    public ServiceBinder(Context context, PluginInfo pluginMeta, Intent intent, ServiceConnection connection, int flags) {
        this.context = context;
        this.pluginMeta = pluginMeta;
        this.intent = intent;
        this.connection = connection;
        this.flags = flags;
    }

    @Override
    public void run() {
        // The lookup uses the installer registered under pluginMeta.name, whose package is only
        // available once loading has reached INSTALL_LOADED_APK.
        ComponentRecord service = DynamicProxyHelper.findServiceInfo(context, pluginMeta.name, intent);
        if (service != null) {
            Log.e(DynamicProxyHelper.TAG, "bind service: " + intent + ", dynamic service info: " + service.componentInfo.name + ", start it.");
            try {
                Intent proxyIntentService = DynamicProxyManager.getInstance().resolveProxyIntent(service, intent, pluginMeta);
                context.getApplicationContext().bindService(proxyIntentService, connection, flags);
            } catch (Exception e) {
                Log.e(DynamicProxyHelper.TAG, "bind service fail, intent:" + intent + " service name:" + service.componentInfo.name + " plugin:" + service.plugin.pluginId, e);
            }
        } else {
            Log.e(DynamicProxyHelper.TAG, "bind service: " + intent + ", dynamic service info is null, maybe not exist.");
        }
    }
}
