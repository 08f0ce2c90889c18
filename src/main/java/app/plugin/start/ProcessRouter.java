/*
 * Holds the proxy-side state that DynamicProxyManager.loadPackage fills: the main process, the
 * ordered proxy process list, transit services and providers by process, and the mapping table.
 * resolveProcess uses the process list to decide which proxy process a plugin component is sent
 * to.
 */
package app.plugin.start;

import android.content.pm.ComponentInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.util.Log;

import app.plugin.util.ProcessUtils;
import app.plugin.util2.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessRouter {
    public static final String logTag = CommonUtils.formatTag("DynamicProxy");
    public String packageName;
    public String processName;
    public List<String> processes = new ArrayList();
    public Map<String, ServiceInfo> transitServices = new HashMap();
    public Map<String, ProviderInfo> providers = new HashMap();
    public DynamicMappingTable mappingTable = new DynamicMappingTable();

    public ProcessRouter() {
    }

    /**
     * First-party components that belong to the current process go to the main process; every
     * other component's plugin process index is wrapped onto the proxy list, e.g. index 5 with 3
     * processes gives 2.
     */
    public String resolveProcess(ComponentRecord record) {
        String targetProcess;
        ComponentInfo component = record.componentInfo;
        PluginPackage pkg = record.plugin;
        if (!pkg.isThirdParty) {
            if (ProcessUtils.belongsToCurrentProcess(component)) {
                targetProcess = this.processName;
            } else {
                int index = pkg.indexOfProcess(component.processName);
                if (index >= this.processes.size()) {
                    index %= this.processes.size();
                }
                targetProcess = this.processes.get(index);
            }
        } else {
            if (ProcessUtils.belongsToCurrentProcess(component)) {
                // 第三方插件的组件，改用插件应用的进程名，未设置时使用包名
                String processName = component.applicationInfo.processName;
                if (processName == null) {
                    processName = component.packageName;
                }
                // Rewrites processName on the shared ComponentInfo, so a third-party component in
                // the current process is then looked up by its application's process, which
                // usually sits at index 0.
                component.processName = processName;
            }
            int index = pkg.indexOfProcess(component.processName);
            if (index >= this.processes.size()) {
                index %= this.processes.size();
            }
            targetProcess = this.processes.get(index);
        }
        Log.e(logTag, "dynamic process mapping from " + component.processName + " to " + targetProcess + ", is third: " + pkg.isThirdParty);
        return targetProcess;
    }
}
