/*
 * A BroadcastReceiver declared by the host that loads the real receiver class from a plugin and
 * forwards each broadcast to it. Loading starts in the constructor: it happens at once if the
 * plugin is initialized; otherwise it is deferred through PluginProxy and runs on the main thread
 * after initialization succeeds. Broadcasts that arrive before loading finishes are logged and
 * dropped.
 */
package com.calbetra.agileplugin.proxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calbetra.agileplugin.runtime.PluginClassLoader;

import app.common.lang.text.StringUtils2;
import app.plugin.core.PluginManager;
import app.plugin.util2.CommonUtils;

public abstract class PluginProxyReceiver extends BroadcastReceiver {
    public abstract String getPluginName();

    public abstract String getReceiverName();

    public boolean mInitSuccess = false;
    public BroadcastReceiver mRealReceiverObject;
    public String TAG = "APlugin";

    /**
     * Called from the constructor before getPluginName is used. Subclass fields are not
     * initialized yet at that point.
     */
    public void initBeforeConstructor() {
    }

    public boolean isPluginReady() {
        return PluginManager.getInstance().isPluginInitialized(getPluginName());
    }

    public void init() {
        try {
            PluginClassLoader loader = PluginManager.getInstance().getPlugin(getPluginName()).pluginClassLoader;
            Class<?> clazz;
            String name = getReceiverName();
            // Opt-startup plugins load the "_"-suffixed name from getOptComponentName; others load
            // the plain name with loadOwnClass.
            if (PluginManager.getInstance().getPlugin(getPluginName()).isOptStartUp()) {
                name = PluginProxy.getOptComponentName(getPluginName(), getReceiverName());
                clazz = loader.loadClass(name);
            } else {
                clazz = loader.loadOwnClass(name);
            }
            // A null class from the loader is logged with the name that was tried, and
            // mInitSuccess stays false.
            if (clazz == null) {
                Log.e(TAG, "receiver init fail, can not found class: " + name);
                return;
            }
            // newInstance needs an accessible no-argument constructor; any failure falls into the
            // catch and leaves mInitSuccess false.
            mRealReceiverObject = (BroadcastReceiver) clazz.newInstance();
            mInitSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
            mInitSuccess = false;
        }
    }

    public PluginProxyReceiver() {
        // getReceiverName is called before initBeforeConstructor, so it must not depend on
        // anything that hook sets up.
        Log.e("APlugin", StringUtils2.newBuilder("init receiver: ").append(getReceiverName()).toString());
        initBeforeConstructor();
        TAG = CommonUtils.formatTag(getPluginName());
        // When the plugin is not ready, loading is deferred, so onReceive on this instance may run
        // before init and drop that broadcast.
        if (isPluginReady()) {
            init();
        } else {
            final PluginProxy proxy = new PluginProxy(getPluginName());
            proxy.startAndDoInit(new Runnable() {
                @Override
                public void run() {
                    init();
                }
            });
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        Log.e(TAG, "receiver intent: " + intent + " at " + getReceiverName());
        if (mInitSuccess) {
            // Extras are unparcelled with the plugin's class loader, so Parcelable types defined
            // in the plugin can be read.
            ClassLoader classLoader = mRealReceiverObject.getClass().getClassLoader();
            if (intent != null) {
                intent.setExtrasClassLoader(classLoader);
            }
            // The real receiver gets the plugin's application as its context, not the ctx passed
            // in by the system.
            mRealReceiverObject.onReceive(PluginManager.getInstance().getPlugin(getPluginName()).pluginApplication, intent);
        } else {
            Log.e(TAG, "receiver intent: " + intent + " at " + getReceiverName() + ", but plugin not init complete.");
        }
    }
}
