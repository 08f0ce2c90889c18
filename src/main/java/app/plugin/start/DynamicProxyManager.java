/*
 * Builds, through a lazily created singleton, the tables that map plugin components onto proxy
 * components declared in a loaded package, then turns a plugin component's intent into an intent
 * for its proxy. loadPackage reads that PackageInfo: the process list from meta-data, proxy
 * activities and services sorted into per-group ranges, transit services and providers by process,
 * and finally the shared mapping file. resolveProxyIntent asks the router for a target process,
 * finds the matching range, claims a slot keyed by an MD5 of plugin, component and process, and
 * wraps the caller's intent. loadPackage has to run first, or every range lookup is empty and no
 * proxy is found.
 */
package app.plugin.start;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.plugin.launch.PluginInfo;
import app.storage.path.PathManager;
import app.plugin.util.Md5Utils;
import app.plugin.util2.CommonUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;

public class DynamicProxyManager {
    public static final String logTag = CommonUtils.formatTag("DynamicProxyManager");
    /**
     * Volatile so that the double-checked creation in getInstance hands a fully built object to
     * other threads.
     */
    public static volatile DynamicProxyManager instance = null;
    public ProcessRouter resolver;

    public DynamicProxyManager() {
        this.resolver = new ProcessRouter();
    }

    public static DynamicProxyManager getInstance() {
        if (instance == null) {
            synchronized (DynamicProxyManager.class) {
                if (instance == null) {
                    instance = new DynamicProxyManager();
                }
            }
        }
        return instance;
    }

    public void loadPackage(Context context, PackageInfo packageInfo) {
        ProcessRouter router = this.resolver;
        String packageName = router.packageName = packageInfo.packageName;
        String mainProcess = packageInfo.applicationInfo.processName;
        // The package name serves as the main process name when the application declares none.
        router.processName = mainProcess != null ? mainProcess : packageName;
        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        if (applicationInfo != null) {
            Bundle metaData = applicationInfo.metaData;
            if (metaData != null) {
                String processList = metaData.getString("agile_dynamic_proxy_processes");
                if (processList != null && processList.length() > 0) {
                    // The value is colon-separated suffixes: with main process main, "a:c:b"
                    // yields [main:a, main:b, main:c], because the tail is added and sorted before
                    // the first suffix is inserted at index 0.
                    String[] suffixes = processList.split(":");
                    if (suffixes.length > 0) {
                        for (int i = 1; i < suffixes.length; i++) {
                            router.processes.add(router.processName + ":" + suffixes[i]);
                        }
                        Collections.sort(router.processes);
                        // 第一个进程固定放在最前面
                        router.processes.add(0, router.processName + ":" + suffixes[0]);
                    }
                }
            }
        }
        ActivityInfo[] activities = packageInfo.activities;
        if (activities != null) {
            ArrayList<ActivityInfo> proxyActivities = new ArrayList<>();
            for (ActivityInfo activityInfo : activities) {
                // Only activities whose class name has the proxy prefix become proxies; a missing
                // process name is set to the main process so the comparator and the grouping key
                // always see one.
                if (activityInfo.name.startsWith("com.calbetra.agileplugin.dynamic.component")) {
                    if (activityInfo.processName == null) {
                        activityInfo.processName = router.processName;
                    }
                    proxyActivities.add(activityInfo);
                }
            }
            DynamicMappingTable table = router.mappingTable;
            table.activities.addAll(proxyActivities);
            // The sort groups entries by process and launch mode. Each group's range starts at its
            // first index and ends one past its last (end is exclusive); for example, entries at
            // 4, 5 and 6 for one key give start 4 and end 7.
            Collections.sort(table.activities, new ActivityComparator(table));
            int index = 0;
            String lastKey = null;
            for (ActivityInfo activityInfo : table.activities) {
                // Grouping key joins process and launch mode, e.g. "main:a_2" for launch mode 2;
                // resolveProxyIntent builds the same shape when it looks a range up.
                String key = activityInfo.processName + "_" + activityInfo.launchMode;
                if (!key.equals(lastKey)) {
                    DynamicMappingTable.Range range = new DynamicMappingTable.Range();
                    range.start = index;
                    range.end = index + 1;
                    table.activityRanges.put(key, range);
                    lastKey = key;
                } else {
                    DynamicMappingTable.Range range = table.activityRanges.get(key);
                    if (range != null) {
                        range.end = index + 1;
                    }
                }
                index++;
            }
        }
        ServiceInfo[] services = packageInfo.services;
        if (services != null) {
            ArrayList<ServiceInfo> proxyServices = new ArrayList<>();
            for (ServiceInfo serviceInfo : services) {
                // Proxy services are grouped by process alone, so their ranges are keyed by the
                // bare process name.
                if (serviceInfo.name.startsWith("com.calbetra.agileplugin.dynamic.component")) {
                    if (serviceInfo.processName == null) {
                        serviceInfo.processName = router.processName;
                    }
                    proxyServices.add(serviceInfo);
                } else if (serviceInfo.name.startsWith("com.calbetra.agileplugin.dynamic.transit")) {
                    // Transit services are keyed by their declared process name, which is not
                    // defaulted here; a later one in the same process replaces an earlier one.
                    router.transitServices.put(serviceInfo.processName, serviceInfo);
                }
            }
            DynamicMappingTable table = router.mappingTable;
            table.services.addAll(proxyServices);
            Collections.sort(table.services, new ServiceComparator(table));
            int index = 0;
            String lastProcess = null;
            for (ServiceInfo serviceInfo : table.services) {
                String process = serviceInfo.processName;
                // Same contiguous-run grouping as for activities: services at 0 and 1 in process
                // main:a give start 0 and end 2.
                if (!process.equals(lastProcess)) {
                    DynamicMappingTable.Range range = new DynamicMappingTable.Range();
                    range.start = index;
                    range.end = index + 1;
                    table.serviceRanges.put(process, range);
                    lastProcess = process;
                } else {
                    DynamicMappingTable.Range range = table.serviceRanges.get(process);
                    if (range != null) {
                        range.end = index + 1;
                    }
                }
                index++;
            }
        }
        ProviderInfo[] providers = packageInfo.providers;
        if (providers != null) {
            for (ProviderInfo providerInfo : providers) {
                if (providerInfo.name.startsWith("com.calbetra.agileplugin.dynamic.component")) {
                    String process = providerInfo.processName;
                    if (TextUtils.isEmpty(process)) {
                        process = router.processName;
                    }
                    // One provider is kept per process; a later proxy provider in the same process
                    // replaces an earlier one, and an empty process name maps to the main process.
                    router.providers.put(process, providerInfo);
                }
            }
        }
        DynamicMappingTable table = router.mappingTable;
        // One lock byte per listed process plus five more sit at the front of the file; with 3
        // processes that is 8 bytes, and baseOffset moves past them.
        int lockCount = table.lockCount = router.processes.size() + 5;
        table.baseOffset += lockCount;
        PathManager pathManager = PathManager.getInternalInstance(context);
        String dir = pathManager.getBasePath() + File.separator + "dynamic_proxy";
        File file = new File(dir);
        if (!file.exists() && !file.mkdirs()) {
            // A failed mkdirs is only logged; opening the file below then fails and ends in the
            // catch.
            Log.e(PathManager.TAG, "mkdirs for " + file + " fail.");
        }
        RandomAccessFile mappingFile = null;
        try {
            mappingFile = new RandomAccessFile(dir + "/dynamic_mapping.mmap", "rw");
            // Fixes the file at 32768 bytes, the size every offset check in the table assumes,
            // before mapping all of it read-write.
            mappingFile.setLength(32768L);
            table.buffer = (table.channel = mappingFile.getChannel()).map(FileChannel.MapMode.READ_WRITE, 0L, 32768L);
            // Runs only after the buffer is mapped, so a reset can zero it.
            table.resetTable();
        } catch (Exception e) {
            // If this fails, the file is closed, and channel or buffer can stay null or closed.
            // findOrInsert then returns -1, and no proxy is found.
            CommonUtils.closeQuietly(mappingFile);
            Log.e(DynamicMappingTable.logTag, "init dynamic mapping fail: ", e);
        }
    }

    /**
     * Returns an intent for the proxy activity or service picked for the plugin component, or null
     * for other component kinds, when no range exists for the target process (and launch mode), or
     * when the range has no matching or free slot.
     */
    public Intent resolveProxyIntent(ComponentRecord compRecord, Intent intent, PluginInfo pluginInfo) {
        ComponentInfo componentInfo = compRecord.componentInfo;
        if (componentInfo instanceof ActivityInfo) {
            DynamicMappingTable mappingTable = this.resolver.mappingTable;
            String process = this.resolver.resolveProcess(compRecord);
            int launchMode = ((ActivityInfo) compRecord.componentInfo).launchMode;
            DynamicMappingTable.Range range = mappingTable.activityRanges.get(process + "_" + launchMode);
            // The key covers plugin, component, process and launch mode, so starting the same
            // component again reuses its slot and proxy, while another component claims a
            // different one; activity slots begin at table index 0.
            int index = mappingTable.findOrInsert(0, range, Md5Utils.md5Bytes((compRecord.plugin.pluginId + "_" + compRecord.componentInfo.name + "_" + process + "_" + launchMode).getBytes()));
            // The index is a position in the sorted activities list, which is why the ranges are
            // built after sorting.
            ActivityInfo activityInfo = index >= 0 ? mappingTable.activities.get(index) : null;
            Log.e(ProcessRouter.logTag, "get activity from dynamic mapping table for: " + compRecord.componentInfo.name + ", result: " + activityInfo);
            if (activityInfo == null) {
                Log.e(logTag, "start activity can not find proxy activity: " + compRecord.componentInfo.name + ", plugin: " + compRecord.plugin.pluginId);
            }
            if (activityInfo != null) {
                return buildProxyIntent(activityInfo, intent, compRecord, pluginInfo);
            } else return null;
        } else if (componentInfo instanceof ServiceInfo) {
            DynamicMappingTable mappingTable = this.resolver.mappingTable;
            String process = this.resolver.resolveProcess(compRecord);
            // Service slots sit after all activity slots, so the activity count is passed as
            // baseIndex; the index returned still counts within the services list, and the key
            // leaves out launch mode.
            int index = mappingTable.findOrInsert(mappingTable.activities.size(), mappingTable.serviceRanges.get(process), Md5Utils.md5Bytes((compRecord.plugin.pluginId + "_" + compRecord.componentInfo.name + "_" + process).getBytes()));
            ServiceInfo serviceInfo = index >= 0 ? mappingTable.services.get(index) : null;
            Log.e(ProcessRouter.logTag, "get service from dynamic mapping table for: " + compRecord.componentInfo.name + ", result: " + serviceInfo);
            if (serviceInfo == null) {
                Log.e(logTag, "start service not find proxy service: " + compRecord.componentInfo.name + ", plugin: " + compRecord.plugin.pluginId);
            }
            if (serviceInfo != null) {
                return buildProxyIntent(serviceInfo, intent, compRecord, pluginInfo);
            } else return null;
        } else return null;
    }

    /**
     * Creates an explicit intent naming the proxy component and carries the caller's intent,
     * plugin id, serialized plugin info and the real component's class and package as extras; the
     * caller's flags are copied so launch behaviour stays the same.
     */
    public final Intent buildProxyIntent(ComponentInfo detail, Intent intent, ComponentRecord cr, PluginInfo pluginInfo) {
        Intent proxyIntent = new Intent();
        proxyIntent.setClassName(detail.packageName, detail.name);
        proxyIntent.putExtra("agile_real_intent", intent);
        proxyIntent.putExtra("agile_plugin_name", cr.plugin.pluginId);
        proxyIntent.putExtra("agile_plugin_info", pluginInfo.toJson());
        proxyIntent.putExtra("agile_component_name", cr.componentInfo.name);
        proxyIntent.putExtra("agile_component_package", cr.componentInfo.packageName);
        proxyIntent.setFlags(intent.getFlags());
        return proxyIntent;
    }

    /** The caller's intent that buildProxyIntent packed into a proxy intent, else the intent itself. */
    public static Intent realIntent(Intent proxyIntent) {
        Intent real = proxyIntent == null ? null : (Intent) proxyIntent.getParcelableExtra("agile_real_intent");
        return real != null ? real : proxyIntent;
    }
}
