/*
 * Wraps the host context so plugin code runs with the plugin's class loader, resources,
 * application info and APK path, while the package manager, system services and permission checks
 * come from the host. initResources must be called after construction, because getResources and
 * getAssets read the field it sets. Activity, service and broadcast intents first pass through
 * IntentHelper.prepareIntent. Single activity starts and service start/bind calls are then offered
 * to DynamicProxyHelper, and broadcasts are also given to it for static receivers. A call reaches
 * the base context only when those helpers do not handle it. Configuration and display contexts
 * are rebuilt as the same subclass, with the same plugin and class loader.
 */
package app.plugin.context;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;

import com.calbetra.agileplugin.utils.ServiceChecker;

import app.plugin.core.PluginInstaller;
import app.plugin.start.DynamicProxyHelper;
import app.storage.path.PathManager;

import common.intent.IntentHelper;

public class PluginContextWrapper extends ContextThemeWrapper {

    /**
     * The base context given to the constructor; host-side services and the host package name are
     * read from it.
     */
    public Context hostContext = null;
    public Resources resources = null;
    public ClassLoader classLoader = null;
    /**
     * Kept so that derived contexts can build their own PluginResources from the same host
     * resources.
     */
    public Resources hostResources = null;

    public PluginInstaller plugin = null;

    public PluginContextWrapper(Context base, ClassLoader classLoader, PluginInstaller plugin) {
        // Theme resource 0 is passed to ContextThemeWrapper.
        super(base, 0);
        this.plugin = plugin;
        this.hostContext = base;
        this.classLoader = classLoader;
    }

    /**
     * Must run before getResources or getAssets, which use the field set here and throw a
     * NullPointerException until then. The host Resources are kept as well, so derived
     * contexts can build their own wrapper from them.
     */
    public void initResources(AssetManager assets, DisplayMetrics metrics, Configuration config, Resources hostResources) {
        this.hostResources = hostResources;
        this.resources = new PluginResources(assets, metrics, config, this.hostResources, plugin);
    }

    @Override
    public String getPackageName() {
        return hostContext.getPackageName();
    }

    @Override
    public Context getApplicationContext() {
        // Returns this wrapper so that code asking for the application context keeps the plugin's
        // class loader and resources.
        return this;
    }

    @Override
    public AssetManager getAssets() {
        return resources.getAssets();
    }

    @Override
    public Resources getResources() {
        return resources;
    }

    @Override
    public ClassLoader getClassLoader() {
        return this.classLoader;
    }

    @Override
    public PackageManager getPackageManager() {
        return hostContext.getPackageManager();
    }


    @Override
    public ApplicationInfo getApplicationInfo() {
        return this.plugin.packageInfo.applicationInfo;
    }

    @Override
    public String getPackageCodePath() {
        // Both the code path and the resource path are the plugin APK's sourceDir from its package
        // info.
        return this.plugin.packageInfo.applicationInfo.sourceDir;
    }

    @Override
    public String getPackageResourcePath() {
        return this.plugin.packageInfo.applicationInfo.sourceDir;
    }

    @Override
    public Object getSystemService(String name) {
        Object service = hostContext.getSystemService(name);
        // The host's LayoutInflater is cloned into this context so inflation uses the plugin's
        // resources and class loader; every other service is returned as the host gives it.
        if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
            return ((LayoutInflater)service).cloneInContext(this);
        }
        return service;
    }

    @Override
    public void startActivities(Intent[] intents) {
        for(Intent intent : intents) {
            // Each intent is prepared before the batch starts; batch starts are not offered to
            // DynamicProxyHelper.
            IntentHelper.prepareIntent(intent, this.plugin.isOptStartUp());
        }
        super.startActivities(intents);
    }

    @Override
    public void startActivities(Intent[] intents, Bundle options) {
        for(Intent intent : intents) {
            IntentHelper.prepareIntent(intent, this.plugin.isOptStartUp());
        }
        if(options != null) {
            // The options bundle gets the plugin class loader so any plugin classes parcelled into
            // it can be read back.
            options.setClassLoader(this.classLoader);
        }
        super.startActivities(intents, options);
    }

    @Override
    public void startActivity(Intent intent) {
        IntentHelper.prepareIntent(intent, this.plugin.isOptStartUp());
        // A true result means DynamicProxyHelper has already handled the start, so the base call
        // is skipped.
        if(DynamicProxyHelper.startActivity(this.plugin, this, intent, null))
            return;
        super.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        IntentHelper.prepareIntent(intent, this.plugin.isOptStartUp());
        if(options != null) {
            options.setClassLoader(this.classLoader);
        }
        if(DynamicProxyHelper.startActivity(this.plugin, this, intent, options))
            return;
        super.startActivity(intent, options);
    }


    @Override
    public ComponentName startService(final Intent intent) {
        IntentHelper.prepareIntent(intent, this.plugin.isOptStartUp());
        // Resolution has three stages: DynamicProxyHelper first, then ServiceChecker, then the
        // base context. A non-null component name from a stage ends the search.
        ComponentName componentName = DynamicProxyHelper.startService(this.plugin, intent, this);
        if(componentName != null) {
            return componentName;
        }
        // The Runnable calls PluginContextWrapper.super.startService, which is the base
        // implementation, so a deferred start does not pass through this override again.
        componentName = ServiceChecker.checkServiceReady(intent, classLoader, new Runnable() {
            @Override
            public void run() {
                PluginContextWrapper.super.startService(intent);
            }
        });
        if( componentName != null ) {
            return componentName;
        }
        return super.startService(intent);
    }

    @Override
    public boolean bindService(final Intent intent, final ServiceConnection conn, final int flags) {
        IntentHelper.prepareIntent(intent, this.plugin.isOptStartUp());
        if(DynamicProxyHelper.bindService(this.plugin, intent, conn, flags, this)) {
            return true;
        }
        // The same three stages as startService; the boolean returned by the deferred base
        // bindService is discarded.
        if( ServiceChecker.checkServiceReady(intent, classLoader, new Runnable() {
            @Override
            public void run() {
                PluginContextWrapper.super.bindService(intent, conn, flags);
            }
        }) != null ) {
            return true;
        }
        return super.bindService(intent, conn, flags);
    }


    @Override
    public boolean stopService(Intent intent) {
        // Stopping only prepares the intent; DynamicProxyHelper is not consulted.
        IntentHelper.prepareIntent(intent, this.plugin.isOptStartUp());

        return super.stopService(intent);
    }


    @Override
    public void sendBroadcast(Intent intent) {
        IntentHelper.prepareIntent(intent, this.plugin.isOptStartUp());
        // The plugin's static receivers are given the intent first. After that, an explicit
        // package equal to the plugin's package is replaced with the host's before the normal
        // broadcast.
        DynamicProxyHelper.sendBroadcastToStaticReceiver(this.plugin.info, intent, this);
        if(intent.getPackage() != null && intent.getPackage().equals(this.plugin.packageInfo.packageName)) {
            intent.setPackage(this.hostContext.getPackageName());
        }
        super.sendBroadcast(intent);
    }

    @Override
    public void sendBroadcast(Intent intent, String receiverPermission) {
        IntentHelper.prepareIntent(intent, this.plugin.isOptStartUp());
        DynamicProxyHelper.sendBroadcastToStaticReceiver(this.plugin.info, intent, this);
        if(intent.getPackage() != null && intent.getPackage().equals(this.plugin.packageInfo.packageName)) {
            intent.setPackage(this.hostContext.getPackageName());
        }
        super.sendBroadcast(intent, receiverPermission);
    }


    @Override
    public int checkSelfPermission(String permission) {
        // Context.checkSelfPermission exists from API 23; below that, PERMISSION_GRANTED is
        // returned for every permission.
        if(Build.VERSION.SDK_INT >= 23) {
            return this.hostContext.checkSelfPermission(permission);
        }
        return PackageManager.PERMISSION_GRANTED;
    }

    public PathManager pluginPaths() {
        // The internal PathManager is fetched from the host context on each call.
        return PathManager.getInternalInstance(this.hostContext);
    }


    @Override
    public Context createConfigurationContext(Configuration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("overrideConfiguration must not be null");
        }

        // The copy is of the same kind (isolated or not) and shares the class loader, plugin, asset
        // manager and display metrics; only the configuration differs. The null check matches the
        // framework's contract for this method.
        PluginContextWrapper wrapper = this instanceof IsolatedContext ? new IsolatedContext(this.hostContext, this.classLoader, this.plugin)
                : new PluginContextWrapper(this.hostContext, this.classLoader, this.plugin);
        // Reads this.resources, so this context must already have had initResources called.
        wrapper.initResources(this.resources.getAssets(), this.resources.getDisplayMetrics(), configuration, this.hostResources);
        return wrapper;
    }

    @Override
    public Context createDisplayContext(Display display) {
        if (display == null) {
            throw new IllegalArgumentException("display must not be null");
        }

        // The host's display context becomes the new base of a wrapper of the same kind, and the
        // current configuration is carried over unchanged.
        Context context = this.hostContext.createDisplayContext(display);
        PluginContextWrapper wrapper = this instanceof IsolatedContext ? new IsolatedContext(context, this.classLoader, this.plugin)
                : new PluginContextWrapper(context, this.classLoader, this.plugin);
        // Keeps the current configuration and passes the host display context as the new base.
        wrapper.initResources(this.resources.getAssets(), this.resources.getDisplayMetrics(), this.resources.getConfiguration(), this.hostResources);
        return wrapper;
    }

}
