/*
 * Stand-in for the SDK's plugins (see TestPluginApk): the plugin's Application.
 */
package app.plugin.testplugin;

import android.app.Application;

import java.util.Map;

/** The install's last step creates it on the plugin context. */
public class TestPluginApplication extends Application {
    public static TestPluginApplication created;
    public Application hostApplication;
    public Map<String, Object> pluginInfo;

    public void setHostApplication(Application host) {
        hostApplication = host;
    }

    public void setPluginInfo(Map<String, Object> info) {
        pluginInfo = info;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        created = this;
    }
}
