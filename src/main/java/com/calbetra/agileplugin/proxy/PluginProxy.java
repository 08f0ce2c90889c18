/*
 * Lets plugin proxy components wait until a plugin is initialized and then run their setup, and
 * works out which class name to load for a plugin component. An instance records a plugin name,
 * and optionally a PluginInfo. startAndDoInit registers an InitListener with PluginManager that
 * runs the caller's runnable on the main thread once initialization succeeds; removeRunnable
 * unregisters that same listener. Static helpers look up declared components in the plugin's
 * PackageInfo, build the "_"-suffixed names used for opt-startup plugins, and call methods found
 * by reflection on activity objects.
 */
package com.calbetra.agileplugin.proxy;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;

import com.calbetra.agileplugin.entity.InstallStep;

import app.common.lang.text.StringUtils2;
import app.plugin.core.InitListener;
import app.plugin.core.PluginInstaller;
import app.plugin.core.PluginManager;
import app.plugin.launch.InstallProgress;
import app.plugin.launch.PluginInfo;

import java.lang.reflect.Method;

public class PluginProxy {
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whichever thread delivers
     * the init callback.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper());
    public String mPluginName = null;
    public PluginInfo mPluginInfo = null;
    /**
     * Set only by startAndDoInit; calling removeRunnable before that passes a null listener.
     */
    public InitListener mPluginInitListener;

    public boolean isPluginReady(String name) {
        return PluginManager.getInstance().isPluginInitialized(name);
    }

    // Checks whether the plugin declares an activity, service, receiver or provider with this class name.
    public static boolean hasComponentInfo(String pluginName, String className) {
        // Matching is an exact equals on each entry's fully qualified name, checked in the order
        // activities, services, receivers, providers, and the first match returns. Any exception
        // during the search gives false, the same as not found.
        try {
            PluginInstaller plugin = PluginManager.getInstance().plugins.get(pluginName);
            if (plugin == null) {
                return false;
            }
            PackageInfo packageInfo = plugin.packageInfo;
            if (packageInfo == null) {
                return false;
            }

            ActivityInfo[] activities = packageInfo.activities;
            // A null component array counts as empty, so a plugin that declares no components of
            // that kind is skipped.
            int length = activities == null ? 0 : activities.length;
            for (int i = 0; i < length; i++) {
                if (activities[i].name.equals(className)) {
                    return true;
                }
            }

            ServiceInfo[] services = packageInfo.services;
            length = services == null ? 0 : services.length;
            for (int i = 0; i < length; i++) {
                if (services[i].name.equals(className)) {
                    return true;
                }
            }

            ActivityInfo[] receivers = packageInfo.receivers;
            length = receivers == null ? 0 : receivers.length;
            for (int i = 0; i < length; i++) {
                if (receivers[i].name.equals(className)) {
                    return true;
                }
            }

            ProviderInfo[] providers = packageInfo.providers;
            length = providers == null ? 0 : providers.length;
            for (int i = 0; i < length; i++) {
                if (providers[i].name.equals(className)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    // Marks the class name and every enclosing class that is itself a declared component with a "_" suffix.
    public static String getOptComponentName(String pluginName, String className) {
        String optName = StringUtils2.concat(className, "_");
        // Walks outward one "$" at a time. Example: for "a.B$C$D", where a.B is declared and a.B$C
        // is not, optName starts as "a.B$C$D_". "a.B$C" does not match, so nothing changes; "a.B"
        // matches and gives "a.B_$C$D_". The loop ends when no "$" is left. replace rewrites every
        // occurrence of the prefix, not only the first.
        while (className.contains("$")) {
            className = className.substring(0, className.lastIndexOf("$"));
            if (hasComponentInfo(pluginName, className)) {
                optName = optName.replace(className, className + "_");
            }
        }
        return optName;
    }

    public static void initCallback(ActivityInfo info, Activity realActivity, Activity pluginActivity, boolean reInit) {
        // A null realActivity is ignored silently.
        if (realActivity == null) {
            return;
        }
        try {
            // Looked up with getMethod on the runtime class, so realActivity must declare or
            // inherit a public initCallback(ActivityInfo, Activity, boolean); otherwise the
            // exception is only printed.
            Method method = realActivity.getClass().getMethod("initCallback", ActivityInfo.class, Activity.class,
                    Boolean.TYPE);
            method.setAccessible(true);
            method.invoke(realActivity, info, pluginActivity, reInit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeRunnable() {
        // Needs the same listener instance that startAndDoInit registered, so it only has an
        // effect after that call.
        PluginManager.getInstance().removeInitListener(mPluginName, mPluginInitListener);
    }

    public void startAndDoInit(final Runnable callback) {
        // Defaults sync to true, so the callback runs inline when success is reported on the main
        // thread.
        startAndDoInit(callback, true);
    }

    public void startAndDoInit(final Runnable initRunnable, final boolean sync) {
        mPluginInitListener = new InitListener() {
            @Override
            public void onInitSuccess(InstallProgress installProgress) {
                // The runnable runs inline only when on the main thread and sync is true; every
                // other case posts it to mHandler. It therefore runs on the main thread in all
                // cases.
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    if (sync) {
                        initRunnable.run();
                    } else {
                        mHandler.post(initRunnable);
                    }
                } else {
                    mHandler.post(initRunnable);
                }
            }

            // Suspend and failure are ignored, so the runnable never runs unless initialization
            // succeeds, and the waiting component stays uninitialized.
            @Override
            public void onInitSuspend(InstallProgress installProgress) {
            }

            @Override
            public void onInitFailure(InstallProgress installProgress) {
            }
        };
        // With a PluginInfo the plugin is added from that info; with only a name, installOrDefer
        // is used. Both ask for InstallStep.INSTALL_APPLICATION and pass the same listener.
        if (mPluginInfo != null) {
            PluginManager.getInstance().addPlugin(mPluginInfo, InstallStep.INSTALL_APPLICATION, mPluginInitListener, null);
        } else {
            PluginManager.getInstance().installOrDefer(mPluginName, InstallStep.INSTALL_APPLICATION,
                    mPluginInitListener, null);
        }
    }

    public static boolean isProxyActivity(Activity activity) {
        if (activity == null) {
            return false;
        }
        try {
            // getActivityType is found by reflection as a public method; an activity without it,
            // or any reflection failure, counts as not a proxy.
            if ((Integer)activity.getClass().getMethod("getActivityType").invoke(activity) == PluginProxyActivity.ACTIVITY_TYPE_PROXY) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isPluginActivity(Activity activity) {
        if (activity == null) {
            return false;
        }
        try {
            // Same reflective lookup as isProxyActivity, compared with the literal 1 instead of
            // the proxy constant.
            if ((Integer)activity.getClass().getMethod("getActivityType").invoke(activity) == 1) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public PluginProxy(PluginInfo pluginInfo) {
        // pluginInfo must be non-null, because its name is read at once.
        mPluginInfo = pluginInfo;
        mPluginName = pluginInfo.name;
    }

    public PluginProxy(String pluginName) {
        mPluginName = pluginName;
    }
}
