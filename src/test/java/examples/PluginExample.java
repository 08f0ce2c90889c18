/*
 * Takes the test plugin through the plugin framework under Robolectric, with a plain Application
 * in place of the app's own. main records whether the first argument is "third" as a system
 * property, and hands Run to AppLauncher.runAndExit. Run builds the apk into a temporary
 * directory, initialises the manager, installs with that isThird flag, and stops with an
 * AssertionError unless the installer reached stage 12. It then reads a string resource through
 * the plugin's context, starts the plugin activity by its action, and builds the proxy activity
 * that was actually started, so the plugin activity's intent and lifecycle can be printed.
 */
package examples;

import com.netease.android.cloudgame.AppLauncher;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import app.plugin.core.PluginInstaller;
import app.plugin.core.PluginManager;
import app.plugin.launch.InstallProgress;
import app.plugin.launch.PluginInfo;
import app.plugin.testplugin.PluginHost;
import app.plugin.testplugin.TestPluginActivity;
import app.plugin.testplugin.TestPluginApk;

import static org.robolectric.Shadows.shadowOf;

/**
 * The plugin framework for a person: builds the test plugin apk with aapt, installs it through
 * every step (as a third-party plugin with the argument "third"), then starts its activity with
 * an extra through a proxy slot and prints what happens.
 * mvn -q test-compile exec:java -Dexec.mainClass=examples.PluginExample [-Dexec.args=third]
 */
public class PluginExample {
    public static void main(String[] args) {
        // "true" only when the first argument is exactly "third"; Boolean.getBoolean reads the
        // property back inside Run.
        System.setProperty("example.third", String.valueOf(args.length > 0 && args[0].equals("third")));
        AppLauncher.runAndExit(Run.class);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(application = Application.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            File apk = TestPluginApk.build(Files.createTempDirectory("plugin-example").toFile());
            System.out.println("plugin apk built: " + apk + " (" + apk.length() + " bytes)");
            PluginManager manager = PluginHost.init(app);
            PluginInfo info = PluginHost.pluginInfo(apk);
            info.isThird = Boolean.getBoolean("example.third");
            InstallProgress progress = PluginHost.install(manager, info);
            PluginInstaller installer = manager.getPlugin(PluginHost.PLUGIN);
            // Null progress is printed as a timeout.
            System.out.println("install steps: " + (progress == null ? "timed out" : progress.describe()));
            // 12 is the stage the next line reports as installed; any other stage ends the run
            // with the progress's error code and error as the cause.
            if (installer.stage != 12) {
                throw new AssertionError("plugin not installed, stage " + installer.stage + ", error " + progress.errorCode, progress.error);
            }
            System.out.println("stage " + installer.stage + " (installed), package id 0x" + Integer.toHexString(installer.packageId));
            System.out.println("plugin application: " + installer.pluginApplication.getClass().getName());
            // The identifier is looked up in the plugin's own resources under its package name.
            int title = installer.pluginContext.getResources().getIdentifier("plugin_title", "string", TestPluginApk.PACKAGE);
            System.out.println("plugin resource plugin_title: " + installer.pluginContext.getString(title));

            // The intent names only an action in the plugin's package, plus a "word" extra;
            // NEW_TASK is set because the start comes from a non-activity context.
            installer.pluginContext.startActivity(new Intent(TestPluginApk.PACKAGE + ".SHOW").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("word", "ciao"));
            // The activity that was started is the proxy slot; its agile_component_name extra
            // names the plugin activity it stands in for.
            Intent proxyIntent = shadowOf(app).getNextStartedActivity();
            System.out.println("started through proxy: " + proxyIntent.getComponent().getClassName()
                    + " for " + proxyIntent.getStringExtra("agile_component_name"));
            // setup takes the proxy through create, start and resume, which brings up the plugin
            // activity inside it.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(proxyIntent.getComponent().getClassName()).asSubclass(Activity.class), proxyIntent).setup();
            ViewGroup content = controller.get().findViewById(android.R.id.content);
            System.out.println("screen shows: " + ((TextView) content.getChildAt(0)).getText());
            // Read through the plugin activity's proxy, to show that the "word" extra reached it.
            System.out.println("the plugin activity's intent: word=" + TestPluginActivity.last.proxy.getIntent().getStringExtra("word"));
            // Finishes the lifecycle, so the printed list covers pause, stop and destroy as well.
            controller.pause().stop().destroy();
            System.out.println("plugin activity lifecycle: " + TestPluginActivity.lifecycle);
        }
    }
}
