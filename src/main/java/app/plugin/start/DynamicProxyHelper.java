/*
 * Routes activity starts, service starts and binds, and broadcasts aimed at a plugin through
 * host-side proxy components. Each entry point first decides whether the intent targets the
 * plugin: dynamic proxy must be enabled, and the intent must resolve to the plugin's package or to
 * nothing. It then tags the intent with the plugin's JSON info and looks up the matching component
 * in the PluginPackage registered with PluginManager. DynamicProxyManager turns that record into
 * the proxy intent that is actually started. When the lookup finds nothing, loadPluginThen
 * installs the plugin up to the loaded-APK step and retries the same lookup from a Runnable.
 */
package app.plugin.start;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.plugin.core.InitListener;
import app.plugin.core.PluginInstaller;
import app.plugin.core.PluginManager;
import app.plugin.launch.InstallProgress;
import app.plugin.launch.PluginInfo;
import app.plugin.util2.CommonUtils;

import com.calbetra.agileplugin.entity.InstallStep;

import java.util.List;

public class DynamicProxyHelper {
    /**
     * Also used as the log tag by ServiceBinder and ServiceStarter, so logs from the deferred
     * paths line up with the direct ones.
     */
    public static final String TAG = CommonUtils.formatTag("DynamicProxyHelper");

    /**
     * Returns false only when installer or intent is null or the intent is not for the plugin.
     * Otherwise it returns true, even when installer.info is null and nothing is started. A true
     * result therefore means the call was taken over here, not that an activity was started.
     */
    public static boolean startActivity(PluginInstaller installer, Context context, Intent intent, Bundle options) {
        if (installer != null && intent != null && isPluginActivity(intent, context, installer)) {
            PluginInfo pluginMeta = installer.info;
            if (pluginMeta != null) {
                // The launch can happen later, from the install listener, so the activity may not
                // have started when this method returns.
                startActivity(pluginMeta, context, intent, new ContextIntentLauncher(options, context));
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Expects non-null pluginMeta and intent, and modifies the caller's intent in place. An
     * exception from building the proxy intent or from the callback is logged and swallowed. If
     * the plugin still has no matching activity after loading, the request ends with a log line
     * only.
     */
    public static void startActivity(PluginInfo pluginMeta, Context context, Intent intent, IntentCallback callback) {
        // Attached before the lookup, so the extra is present on the intent handed to
        // resolveProxyIntent.
        intent.putExtra("agile_plugin_info", pluginMeta.toJson());
        // The lookup goes through the installer registered under pluginMeta.name in PluginManager,
        // not through the installer object the public overloads receive.
        ComponentRecord activity = findActivityInfo(context, pluginMeta.name, intent);
        if (activity != null) {
            Log.e(TAG, "start activity: " + intent + ", dynamic activity info: " + activity.componentInfo.name + ", start it.");
            try {
                Intent proxyIntent = DynamicProxyManager.getInstance().resolveProxyIntent(activity, intent, pluginMeta);
                callback.onIntentReady(proxyIntent);
            } catch (Exception e) {
                Log.e(TAG, "start activity fail, intent: " + intent + ", activity name: " + activity.componentInfo.name + ", plugin: " + activity.plugin.pluginId, e);
            }
        } else {
            Log.e(TAG, "start activity: " + intent + ", dynamic activity info is null, try to load plugin info.");
            // A null record means the plugin has no parsed package or no matching activity yet.
            // The retry repeats the same lookup once loading reaches INSTALL_LOADED_APK, so
            // onIntentReady may fire well after this call returns.
            loadPluginThen(pluginMeta, new Runnable() {
                @Override
                public void run() {
                    ComponentRecord activityInfo = findActivityInfo(context, pluginMeta.name, intent);
                    if (activityInfo != null) {
                        Log.e(TAG, "start activity: " + intent + ", dynamic activity info: " + activityInfo.componentInfo.name + ", start it.");
                        try {
                            Intent proxyIntent = DynamicProxyManager.getInstance().resolveProxyIntent(activityInfo, intent, pluginMeta);
                            callback.onIntentReady(proxyIntent);
                        } catch (Exception e) {
                            Log.e(TAG, "start activity fail, intent: " + intent + ", activity name: " + activityInfo.componentInfo.name + ", plugin: " + activityInfo.plugin.pluginId, e);
                        }
                    } else {
                        Log.e(TAG, "start activity: " + intent + ", dynamic activity info is null, maybe not exist.");
                    }
                }
            });
        }
    }

    /**
     * Receives the finished proxy intent. Each public start method passes its own launcher object,
     * which performs the actual start for its kind of caller.
     */
    public interface IntentCallback {
        void onIntentReady(Intent intent);
    }

    /**
     * parent supplies the Context used for resolution and lookup, while caller is the activity
     * handed to the launcher. A null intent or null caller returns false at once. The return value
     * follows the same rule as the first overload: true once the intent is judged to be for the
     * plugin.
     */
    public static boolean startActivityForResult(
            PluginInstaller installer,
            final Activity parent,
            final Activity caller,
            Intent intent,
            final int requestCode,
            final Bundle options) {
        if (intent != null && caller != null && isPluginActivity(intent, parent, installer)) {
            PluginInfo pluginMeta = installer.info;
            if (pluginMeta != null) {
                startActivity(pluginMeta, parent, intent,
                        new ChildActivityLauncher(parent, caller, requestCode, options));
            }
            return true;
        }
        return false;
    }

    /**
     * Same flow as the activity variant, except that the result target is a Fragment hosted by
     * parent.
     */
    public static boolean startActivityForResultFromFragment(
            PluginInstaller installer,
            final Activity parent,
            final Fragment caller,
            final Intent intent,
            final int requestCode,
            final Bundle options) {
        if (intent != null && caller != null && isPluginActivity(intent, parent, installer)) {
            PluginInfo pluginMeta = installer.info;
            if (pluginMeta != null) {
                startActivity(pluginMeta, parent, intent,
                        new FragmentLauncher(parent, caller, requestCode, options));
            }
            return true;
        }
        return false;
    }

    /**
     * caller serves both as the Context for resolution and as the activity that receives the
     * result.
     */
    public static boolean startActivityForResultFromActivity(
            PluginInstaller installer,
            final Activity caller,
            Intent intent,
            final int requestCode,
            final Bundle options) {
        if (intent != null && isPluginActivity(intent, caller, installer)) {
            PluginInfo pluginMeta = installer.info;
            if (pluginMeta != null) {
                startActivity(pluginMeta, caller, intent,
                        new ActivityResultLauncher(caller, requestCode, options));
            }
            return true;
        }
        return false;
    }

    /**
     * Decides by what the PackageManager resolves. An intent that resolves to no activity counts
     * as a plugin activity; one resolving into the host package does not; one resolving into the
     * plugin application's package does. Example: an intent naming a class known only to the
     * plugin resolves to null, giving true. An intent for a host screen gives false, and an intent
     * for any third package also gives false.
     */
    public static boolean isPluginActivity(Intent intent, Context context, PluginInstaller installer) {
        // With dynamic proxy off, nothing is intercepted and every caller falls back to its normal
        // start path.
        if (!installer.isDynamicProxyEnabled()) {
            return false;
        }
        ActivityInfo activityInfo = intent.resolveActivityInfo(context.getPackageManager(), 0);
        if (activityInfo == null) {
            return true;
        }
        String hostPkg = installer.hostApplication.getPackageName();
        String targetPkg = activityInfo.packageName;
        if (hostPkg.equals(targetPkg)) {
            return false;
        }
        String pluginPkg = installer.pluginApplication.getPackageName();
        if (pluginPkg.equals(targetPkg)) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for a null intent, an empty name, an unregistered plugin, or a plugin whose
     * package is not parsed yet. The start methods treat null as "load the plugin, then retry".
     * Matching against the activity table is done by PluginPackage.findComponent.
     */
    public static ComponentRecord findActivityInfo(Context context, String pluginName, Intent intent) {
        if (intent == null) {
            return null;
        } else if (TextUtils.isEmpty(pluginName)) {
            return null;
        } else {
            PluginInstaller installer = PluginManager.getInstance().plugins.get(pluginName);
            if (installer == null) {
                return null;
            } else {
                PluginPackage pluginPackage = installer.pluginPackage;
                if (pluginPackage == null) {
                    return null;
                }
                return pluginPackage.findComponent(
                        intent, context, pluginPackage.activities);
            }
        }
    }

    /**
     * Returns the plugin service's ComponentName whenever the service is found at once, even if
     * the proxy start then fails and is only logged. Returns null when the intent is not for the
     * plugin or installer.info is missing.
     */
    public static ComponentName startService(
            PluginInstaller installer,
            Intent intent,
            Context context) {
        if (installer == null
                || intent == null
                || !isPluginService(intent, context, installer)) {
            return null;
        }
        PluginInfo pluginMeta = installer.info;
        if (pluginMeta == null) {
            return null;
        }
        // The caller's intent is changed in place, exactly as on the activity path.
        intent.putExtra("agile_plugin_info", pluginMeta.toJson());
        ComponentRecord service = findServiceInfo(context, pluginMeta.name, intent);
        if (service != null) {
            ComponentInfo componentInfo;
            Log.e(TAG, "start service: " + intent + ", dynamic service info: " + service.componentInfo.name + ", start it.");
            try {
                Intent proxyIntentService = DynamicProxyManager.getInstance().resolveProxyIntent(service, intent, pluginMeta);
                context.getApplicationContext().startService(proxyIntentService);
            } catch (Exception e) {
                Log.e(TAG, "start service fail, intent:" + intent + " service name:" + service.componentInfo.name + " plugin:" + service.plugin.pluginId, e);
            }
            componentInfo = service.componentInfo;
            return new ComponentName(componentInfo.packageName, componentInfo.name);
        }
        Log.e(TAG, "start service: " + intent + ", dynamic service info is null, try to load plugin info.");
        // Deferred path: ServiceStarter repeats the lookup and the start after loading. Meanwhile
        // the caller receives a ComponentName in the host package naming the transit service
        // class, not the plugin's service.
        loadPluginThen(pluginMeta, new ServiceStarter(context, pluginMeta, intent));
        return new ComponentName(context.getPackageName(), "com.calbetra.agileplugin.dynamic.transit.AgileTransitService0");
    }

    /**
     * Makes the same decision as isPluginActivity, but through resolveService. No ResolveInfo, or
     * a ResolveInfo without serviceInfo, counts as a plugin service.
     */
    public static boolean isPluginService(Intent intent, Context context, PluginInstaller installer) {
        if (!installer.isDynamicProxyEnabled()) {
            return false;
        }
        ResolveInfo resolveInfo = context.getPackageManager().resolveService(intent, 0);
        if (resolveInfo != null) {
            ServiceInfo serviceInfo = resolveInfo.serviceInfo;
            if (serviceInfo != null) {
                String hostPkg = installer.hostApplication.getPackageName();
                String targetPkg = serviceInfo.packageName;
                if (hostPkg.equals(targetPkg)) {
                    return false;
                }
                String pluginPkg = installer.pluginApplication.getPackageName();
                if (pluginPkg.equals(targetPkg)) {
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the system bindService result only on the immediate path. When the plugin must load
     * first, it returns false even though ServiceBinder may bind later. A failure while building
     * the proxy intent also returns false, after logging.
     */
    public static boolean bindService(
            PluginInstaller installer,
            Intent intent,
            ServiceConnection connection,
            int flags,
            Context context) {
        if (installer == null
                || intent == null
                || !isPluginService(intent, context, installer)) {
            return false;
        }

        PluginInfo pluginMeta = installer.info;
        if (pluginMeta == null) {
            return false;
        }
        intent.putExtra("agile_plugin_info", pluginMeta.toJson());
        ComponentRecord service = findServiceInfo(context, pluginMeta.name, intent);
        if (service != null) {
            Log.e(TAG, "bind service: " + intent + ", dynamic service info: " + service.componentInfo.name + ", start it.");
            try {
                Intent proxyIntentService = DynamicProxyManager.getInstance().resolveProxyIntent(service, intent, pluginMeta);
                return context.getApplicationContext().bindService(proxyIntentService, connection, flags);
            } catch (Exception e) {
                Log.e(TAG, "bind service fail, intent:" + intent + " service name:" + service.componentInfo.name + " plugin:" + service.plugin.pluginId, e);
            }
        } else {
            Log.e(TAG, "bind service: " + intent + ", dynamic service info is null, try to load plugin info.");
            // ServiceBinder carries the connection and flags so that the same bind can be repeated
            // once the plugin is loaded.
            loadPluginThen(pluginMeta, new ServiceBinder(context, pluginMeta, intent, connection, flags));
        }
        return false;
    }

    /**
     * Applies the same null and registry checks as findActivityInfo, but matches against the
     * plugin's service table.
     */
    public static ComponentRecord findServiceInfo(Context context, String pluginName, Intent intent) {
        if (intent == null) {
            return null;
        } else if (TextUtils.isEmpty(pluginName)) {
            return null;
        } else {
            PluginInstaller installer = PluginManager.getInstance().plugins.get(pluginName);
            if (installer == null) {
                return null;
            } else {
                PluginPackage pluginPackage = installer.pluginPackage;
                if (pluginPackage == null) {
                    return null;
                }
                return pluginPackage.findComponent(
                        intent, context, pluginPackage.services);
            }
        }
    }

    /**
     * Acts only when pluginMeta and intent are non-null and isThird is set; every other call
     * returns at once. An initialised plugin is dispatched to directly. Otherwise the plugin is
     * installed up to INSTALL_APPLICATION and dispatched from onInitSuccess. A failure is only
     * logged and a suspension is ignored, so in those cases the broadcast is not delivered.
     */
    public static void sendBroadcastToStaticReceiver(
            PluginInfo pluginMeta,
            Intent intent,
            Context context) {
        if (pluginMeta != null && intent != null) {
            if (!pluginMeta.isThird) {
                return;
            }
            if (PluginManager.getInstance().isPluginInitialized(pluginMeta.name)) {
                dispatchStaticReceiver(pluginMeta, intent, context);
            } else {
                PluginManager manager = PluginManager.getInstance();
                InitListener listener = new InitListener() {
                    @Override
                    public void onInitFailure(InstallProgress installResult) {
                        Log.e(TAG, "send broadcast to static receiver, install third " +
                                pluginMeta.name + " fail, installResult: " + installResult.toString());
                    }

                    @Override
                    public void onInitSuccess(InstallProgress installResult) {
                        dispatchStaticReceiver(pluginMeta, intent, context);
                    }

                    @Override
                    public void onInitSuspend(InstallProgress installResult) {}
                };
                manager.addPlugin(pluginMeta, InstallStep.INSTALL_APPLICATION, listener, null);
            }
        } else {
            return;
        }
    }

    /**
     * Delivers one broadcast intent to the plugin's manifest receivers, either explicitly by
     * component or implicitly by action. Does nothing when the plugin has no installer or no
     * parsed package.
     */
    public static void dispatchStaticReceiver(
            PluginInfo pluginMeta,
            Intent intent,
            Context context) {
        List<ComponentRecord> records;
        PluginInstaller installer = PluginManager.getInstance().getPlugin(pluginMeta.name);
        if (installer == null) {
            return;
        }
        PluginPackage pluginPackage = installer.pluginPackage;
        if (pluginPackage == null) {
            return;
        }
        ComponentName componentName = intent.getComponent();
        // When the intent has no component but has a selector, resolution goes through the
        // selector. The selector itself then becomes the intent that is matched and delivered.
        if (componentName == null && intent.getSelector() != null) {
            Intent intentSelector = intent.getSelector();
            componentName = intentSelector.getComponent();
            intent = intentSelector;
        }

        if (componentName != null) {
            // Explicit target: delivered only when its package equals the plugin's package, with
            // the receiver record looked up by class name. A component in any other package is
            // ignored.
            if (componentName.getPackageName().equals(pluginPackage.packageInfo.packageName)) {
                CommonUtils.sendBroadcastToStaticReceiver(intent, context, pluginPackage.pluginId, pluginPackage.receivers.get(componentName.getClassName()), pluginMeta);
            }
        } else {
            // Implicit target: every receiver registered for the action whose intent filters also
            // match receives the broadcast, so one intent can reach several receivers. An empty
            // action is only logged.
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                Log.e("APlugin", "sendBroadcastToStaticReceiver action null, intent:" + intent);
            } else if ((records = pluginPackage.receiverActions.get(action)) != null) {
                for (ComponentRecord record : records) {
                    if (CommonUtils.matchIntentFilters(
                            context, intent, record.intentFilters)) {
                        CommonUtils.sendBroadcastToStaticReceiver(intent, context,
                                pluginPackage.pluginId, record, pluginMeta);
                    }
                }
            }
        }
    }

    /**
     * Installs the plugin up to INSTALL_LOADED_APK and runs runnable once that step is reached. It
     * runs either on success or on a suspend report at or past that step, with steps compared in
     * InstallStep enum order. On failure the runnable never runs, so the deferred start or bind is
     * dropped.
     */
    public static void loadPluginThen(PluginInfo pluginMeta, final Runnable runnable) {
        PluginManager.getInstance().addPlugin(pluginMeta, InstallStep.INSTALL_LOADED_APK, new InitListener() {
            @Override
            public void onInitSuccess(InstallProgress installResult) {
                // The listener is removed before run(), so it is no longer registered with
                // PluginManager while the deferred lookup runs.
                PluginManager.getInstance().removeInitListener(installResult.name, this);
                runnable.run();
            }

            @Override
            public void onInitFailure(InstallProgress installResult) {}

            @Override
            public void onInitSuspend(InstallProgress installResult) {
                Log.e(TAG, "plugin install by step: " + installResult.step);
                // A suspend report at INSTALL_LOADED_APK itself gives compareTo 0 and runs the
                // task. A step declared earlier in the enum gives a negative value, and the
                // listener keeps waiting.
                if (installResult.step.compareTo(InstallStep.INSTALL_LOADED_APK) >= 0) {
                    PluginManager.getInstance().removeInitListener(installResult.name, this);
                    runnable.run();
                }
            }
        }, null);
    }

}
