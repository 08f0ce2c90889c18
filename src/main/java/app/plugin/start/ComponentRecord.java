/*
 * Pairs a component's manifest info with the plugin that owns it; the intent filters and receiver
 * instance are extra fields that the constructor leaves null.
 */
package app.plugin.start;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.pm.ComponentInfo;

import java.util.List;

public class ComponentRecord {
    public PluginPackage plugin;
    public ComponentInfo componentInfo;
    public List<IntentFilter> intentFilters;
    public BroadcastReceiver receiver;

    public ComponentRecord(PluginPackage pkg, ComponentInfo componentInfo) {
        this.plugin = pkg;
        this.componentInfo = componentInfo;
    }
}
