package app.plugin.context;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import app.plugin.core.PluginInstaller;

/**
 * A plugin's resources, read from the plugin's assets. An id that the plugin does not have is
 * looked up in the host's resources (for host ids that plugin code uses).
 */
public class PluginResources extends Resources {
    public final Resources hostResources;
    public final PluginInstaller plugin;

    @SuppressWarnings("deprecation")
    public PluginResources(AssetManager assets, DisplayMetrics metrics, Configuration config, Resources hostResources, PluginInstaller plugin) {
        super(assets, metrics, config);
        this.hostResources = hostResources;
        this.plugin = plugin;
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        try {
            return super.getText(id);
        } catch (NotFoundException e) {
            if (hostResources == null || hostResources == this) {
                throw e;
            }
            return hostResources.getText(id);
        }
    }
}
