package app.plugin.core;

import com.calbetra.agileplugin.entity.InstallStep;
import com.calbetra.agileplugin.exception.AgilePluginException;

/**
 * The last install step, run on the main thread: creates the plugin's Application on the plugin
 * context, then marks the plugin installed (stage 12) and reports to the callback.
 */
public class InstallFinishTask implements Runnable {
    public final PluginInstaller installer;
    public final PluginInstaller.InstallCallback callback;

    public InstallFinishTask(PluginInstaller installer, PluginInstaller.InstallCallback callback) {
        this.installer = installer;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            installer.installState.advanceStep(InstallStep.INSTALL_APPLICATION);
            PluginInstaller.initApplication(installer, installer.pluginContext);
            installer.stage = 12;
            callback.onComplete(installer.installState);
        } catch (AgilePluginException e) {
            installer.reportFailure(e, callback);
        } catch (Exception e) {
            installer.reportFailure(new AgilePluginException(-105, e), callback);
        }
    }
}
