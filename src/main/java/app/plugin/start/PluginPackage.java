/*
 * Holds one plugin's components, indexed by class name for each kind, together with the process
 * names they declare. The constructor registers every activity, service, provider and receiver
 * from the given PackageInfo, sorts the extra process names and puts the package's own process
 * first. parseManifest hands the manifest to a shared parser with this object, trying the
 * package's resources first and the raw APK entry second. findComponent and indexOfProcess answer
 * the lookups made when a plugin component is started and routed to a process.
 */
package app.plugin.start;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import app.plugin.core.io.manifest.ManifestReader;
import app.io.stream.BinaryReader;
import app.plugin.util.ZipUtils;
import app.plugin.util2.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class PluginPackage {
    public String pluginId;
    public Map<String, ComponentRecord> activities;
    public Map<String, ComponentRecord> services;
    public Map<String, ComponentRecord> providers;
    public Map<String, ComponentRecord> receivers;
    public Map<String, List<ComponentRecord>> receiverActions;
    public String apkPath;
    /**
     * Index 0 is the package's own process; the rest are the distinct, sorted process names
     * declared by components, so a given process keeps the same position for a given PackageInfo.
     */
    public List<String> processNames;
    public PackageInfo packageInfo;
    public boolean isThirdParty;
    public String logTag;
    public Application application;

    public PluginPackage(Application app, String apkPath, String pluginID, boolean isThirdParty, PackageInfo packageInfo) {
        this.logTag = "APlugin";
        this.activities = new HashMap();
        this.services = new HashMap();
        this.providers = new HashMap();
        this.receivers = new HashMap();
        this.receiverActions = new HashMap();
        this.processNames = new ArrayList();
        this.application = app;
        this.apkPath = apkPath;
        this.pluginId = pluginID;
        this.isThirdParty = isThirdParty;
        this.packageInfo = packageInfo;
        this.logTag = CommonUtils.formatTag(pluginID);
        registerComponents(packageInfo.activities, this.activities);
        registerComponents(packageInfo.services, this.services);
        registerComponents(packageInfo.providers, this.providers);
        registerComponents(packageInfo.receivers, this.receivers);
        // Sorting happens before the package process is inserted, so declared pkg:b and pkg:a
        // become [pkg, pkg:a, pkg:b].
        Collections.sort(this.processNames);
        String packageProcess = packageInfo.applicationInfo.processName;
        if (packageProcess == null) {
            packageProcess = packageInfo.packageName;
        }
        this.processNames.add(0, packageProcess);
    }

    /**
     * Parses AndroidManifest.xml through the package's resources; if that parse reports failure,
     * reads the binary manifest straight from the APK file and parses again, throwing
     * RuntimeException when both fail. Resource lookup errors propagate as the declared
     * exceptions.
     */
    public void parseManifest() throws PackageManager.NameNotFoundException, IOException, XmlPullParserException {
        XmlResourceParser parser = application.getPackageManager().getResourcesForApplication(packageInfo.applicationInfo)
                .getAssets().openXmlResourceParser("AndroidManifest.xml");
        boolean result = CommonUtils.parseApplicationManifest(parser, this);
        parser.close();
        if (result) {
            return;
        }
        // 资源方式解析失败时，直接从 apk 中读取二进制 manifest 解析
        ManifestReader reader = new ManifestReader();
        InputStream stream = ZipUtils.openEntryStream(new File(apkPath), "AndroidManifest.xml");
        reader.close();
        // When the entry can't be opened the reader is left without a source before the second
        // parse.
        if (stream != null) {
            reader.reader = new BinaryReader(stream, false);
        }
        result = CommonUtils.parseApplicationManifest(reader, this);
        reader.close();
        CommonUtils.closeQuietly(stream);
        if (!result) {
            throw new RuntimeException("parser manifest fail.");
        }
    }

    /**
     * Records each component under its class name, replacing any earlier record with the same
     * name, and adds its process name when it is non-empty, differs from the package name and is
     * not yet listed; a null array is skipped.
     */
    public final void registerComponents(ComponentInfo[] componentInfos, Map<String, ComponentRecord> componentRecords) {
        if (componentInfos != null) {
            for (ComponentInfo info : componentInfos) {
                ComponentRecord record = new ComponentRecord(this, info);
                componentRecords.put(info.name, record);
                if (!TextUtils.isEmpty(info.processName) &&
                        !info.processName.equals(info.packageName) &&
                        !this.processNames.contains(info.processName)) {
                    this.processNames.add(info.processName);
                }
            }
        }
    }

    /**
     * An explicit intent resolves by class name when its package is the plugin's or the
     * application's; with no component, the selector is used instead, and an implicit intent
     * returns the first record whose filters match, in hash map order.
     */
    public final ComponentRecord findComponent(Intent intent, Context context, Map<String, ComponentRecord> componentRecords) {
        ComponentName componentName = intent.getComponent();
        if (componentName == null && intent.getSelector() != null) {
            intent = intent.getSelector();
            componentName = intent.getComponent();
        }
        if (componentName != null) {
            if (componentName.getPackageName().equals(this.packageInfo.packageName) ||
                    componentName.getPackageName().equals(this.application.getPackageName())) {
                return componentRecords.get(componentName.getClassName());
            }
            return null;
        }
        for (ComponentRecord record : componentRecords.values()) {
            if (CommonUtils.matchIntentFilters(context, intent, record.intentFilters)) {
                return record;
            }
        }
        return null;
    }

    /**
     * Position of the process in processNames; an unknown or null process maps to 0, the package's
     * own process.
     */
    public int indexOfProcess(String process) {
        for (int i = 0; i < this.processNames.size(); i++) {
            if (this.processNames.get(i).equals(process)) {
                return i;
            }
        }
        return 0;
    }
}
