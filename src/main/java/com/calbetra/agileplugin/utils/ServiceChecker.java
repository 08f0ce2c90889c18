package com.calbetra.agileplugin.utils;

import android.content.ComponentName;
import android.content.Intent;

import com.calbetra.agileplugin.proxy.PluginProxy;

import app.plugin.core.PluginInstaller;
import app.plugin.core.PluginManager;

/**
 * Holds back the start of a plugin's service until its plugin is installed: the start then runs
 * once the plugin is ready.
 */
public class ServiceChecker {

    /**
     * Null when the intent's service needs no wait (not a plugin service, or its plugin is ready):
     * the caller starts it. Otherwise the start runs when the plugin is installed and the service's
     * component name is returned.
     */
    public static ComponentName checkServiceReady(Intent intent, ClassLoader classLoader, final Runnable start) {
        ComponentName component = intent == null ? null : intent.getComponent();
        if (component == null) {
            return null;
        }
        PluginManager manager = PluginManager.getInstance();
        synchronized (manager.plugins) {
            for (PluginInstaller installer : manager.plugins.values()) {
                if (installer.stage != 12 && PluginProxy.hasComponentInfo(installer.pluginName, component.getClassName())) {
                    new PluginProxy(installer.info).startAndDoInit(start, false);
                    return component;
                }
            }
        }
        return null;
    }

    /**
     * The host's own loader when it is in the chain of the given one, else the given loader: a
     * loader equal to its top level is the host's, not a plugin's.
     */
    public static ClassLoader findTopLevelClassLoader(ClassLoader classLoader) {
        ClassLoader host = ServiceChecker.class.getClassLoader();
        for (ClassLoader c = classLoader; c != null; c = c.getParent()) {
            if (c == host) {
                return c;
            }
        }
        return classLoader;
    }
}
