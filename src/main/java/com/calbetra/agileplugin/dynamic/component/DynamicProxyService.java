package com.calbetra.agileplugin.dynamic.component;

import android.content.Intent;
import android.os.IBinder;

import com.calbetra.agileplugin.proxy.PluginProxyService;

import app.plugin.start.DynamicProxyManager;

/**
 * A proxy service slot that DynamicProxyManager hands out: the first intent that reaches it
 * (extras agile_plugin_name and agile_component_name) names the plugin service it runs, which
 * gets the caller's own intent (agile_real_intent).
 */
public abstract class DynamicProxyService extends PluginProxyService {
    public String pluginName;
    public String serviceName;

    @Override
    public String getPluginName() {
        return pluginName;
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    private void readTarget(Intent intent) {
        if (serviceName == null && intent != null) {
            pluginName = intent.getStringExtra("agile_plugin_name");
            serviceName = intent.getStringExtra("agile_component_name");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        readTarget(intent);
        return super.onStartCommand(DynamicProxyManager.realIntent(intent), flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        readTarget(intent);
        return super.onBind(DynamicProxyManager.realIntent(intent));
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(DynamicProxyManager.realIntent(intent));
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(DynamicProxyManager.realIntent(intent));
    }
}
