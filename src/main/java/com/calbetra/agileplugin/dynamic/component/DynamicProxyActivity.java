package com.calbetra.agileplugin.dynamic.component;

import android.content.Intent;

import com.calbetra.agileplugin.proxy.PluginProxyActivity;

/**
 * A proxy activity slot that DynamicProxyManager hands out: it hosts whichever plugin activity
 * the proxy intent names (extras agile_plugin_name and agile_component_name).
 */
public abstract class DynamicProxyActivity extends PluginProxyActivity {

    @Override
    public String getPluginName() {
        Intent intent = getIntent();
        return intent == null ? null : intent.getStringExtra("agile_plugin_name");
    }

    @Override
    public String getActivityName() {
        Intent intent = getIntent();
        return intent == null ? null : intent.getStringExtra("agile_component_name");
    }
}
