package com.calbetra.agileplugin.dynamic.component;

import android.content.Intent;

import com.calbetra.agileplugin.proxy.PluginProxyActivity;

import app.plugin.start.DynamicProxyManager;

/**
 * A proxy activity slot that DynamicProxyManager hands out: it hosts whichever plugin activity
 * the proxy intent names (extras agile_plugin_name and agile_component_name). Its intent, as the
 * plugin activity reads it, is the caller's own (agile_real_intent).
 */
public abstract class DynamicProxyActivity extends PluginProxyActivity {

    @Override
    public String getPluginName() {
        Intent intent = super.getIntent();
        return intent == null ? null : intent.getStringExtra("agile_plugin_name");
    }

    @Override
    public String getActivityName() {
        Intent intent = super.getIntent();
        return intent == null ? null : intent.getStringExtra("agile_component_name");
    }

    @Override
    public Intent getIntent() {
        return DynamicProxyManager.realIntent(super.getIntent());
    }
}
