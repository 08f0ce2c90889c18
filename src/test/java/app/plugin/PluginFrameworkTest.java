/*
 * Tests the plugin framework under a plain Application. PluginHost sets up a PluginManager,
 * TestPluginApk builds a plugin APK in a temporary folder, and PluginHost.install runs it through
 * the installer. The tests cover the install stages and the plugin's application, context and
 * resources, the failure for a file that is not an APK, and how DynamicProxyManager hands out
 * proxy slots. They also cover starting a plugin activity through ProxyActivity0, a third-party
 * plugin's files and contexts, and the proxies for plugin services and content providers. Setup
 * clears the static records the test plugin fills in, so each test sees only its own install.
 */
package app.plugin;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calbetra.agileplugin.dynamic.component.ProxyActivity0;
import com.calbetra.agileplugin.entity.InstallStep;
import com.calbetra.agileplugin.proxy.PluginProxy;
import com.calbetra.agileplugin.proxy.PluginProxyProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Locale;

import app.plugin.core.PluginInstaller;
import app.plugin.core.PluginManager;
import app.plugin.launch.InstallProgress;
import app.plugin.launch.PluginInfo;
import app.plugin.start.ComponentRecord;
import app.plugin.start.DynamicMappingTable;
import app.plugin.start.DynamicProxyManager;
import app.plugin.start.PluginPackage;
import app.plugin.testplugin.PluginHost;
import app.plugin.testplugin.TestPluginActivity;
import app.plugin.testplugin.TestPluginApk;
import app.plugin.testplugin.TestPluginApplication;
import app.storage.path.PathManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Plugin install (PluginManager/PluginInstaller) and plugin components (dynamic proxies). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PluginFrameworkTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private PluginManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        manager = PluginHost.init(app);
        // TestPluginApplication and TestPluginActivity keep their records in static fields, which
        // would otherwise outlive a single test.
        TestPluginApplication.created = null;
        TestPluginActivity.lifecycle.clear();
    }

    @Test
    public void installsTheApkThroughEveryStep() throws Exception {
        InstallProgress progress = PluginHost.install(manager, PluginHost.pluginInfo(TestPluginApk.build(tmp.getRoot())));

        PluginInstaller installer = manager.getPlugin(PluginHost.PLUGIN);
        assertNotNull(progress);
        // A complete install leaves the installer at stage 12 and the progress at
        // INSTALL_APPLICATION; describe() becomes the failure message if it stops elsewhere.
        assertEquals(progress.describe(), 12, installer.stage);
        assertEquals(InstallStep.INSTALL_APPLICATION, progress.step);
        // The plugin's Application was created, and its base context is the installer's plugin
        // context.
        assertSame(installer.pluginApplication, TestPluginApplication.created);
        assertSame(installer.pluginContext, TestPluginApplication.created.getBaseContext());
        assertNotNull(installer.pluginPackage.activities.get(TestPluginActivity.class.getName()));
        // The string is looked up in the plugin's own package, so finding it shows the plugin's
        // resources were loaded.
        int title = installer.pluginContext.getResources().getIdentifier("plugin_title", "string", TestPluginApk.PACKAGE);
        assertEquals(TestPluginApk.TITLE, installer.pluginContext.getString(title));
    }

    @Test
    public void aBadApkFailsAtItsStepWithItsCode() throws Exception {
        File bad = tmp.newFile("bad.apk");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            // A file that merely has the .apk name and holds plain text.
            out.write("not an apk".getBytes());
        }
        InstallProgress progress = PluginHost.install(manager, PluginHost.pluginInfo(bad));

        assertNotNull(progress);
        // The failure is recorded in two places: the progress carries code -104 and the installer
        // is left at stage 15.
        assertEquals(-104, progress.errorCode);
        assertEquals(15, manager.getPlugin(PluginHost.PLUGIN).stage);
    }

    @Test
    public void theSlotTableGivesEachProxyOnceAndReusesAFreedOne() {
        // The proxy manager is a singleton, so slots taken here stay taken until the table is
        // reset below.
        DynamicProxyManager proxies = DynamicProxyManager.getInstance();
        PluginInfo info = new PluginInfo();
        info.name = PluginHost.PLUGIN;
        ComponentRecord a = activityRecord("A");
        ComponentRecord b = activityRecord("B");
        ComponentRecord c = activityRecord("C");

        String first = proxies.resolveProxyIntent(a, new Intent(), info).getComponent().getClassName();
        String second = proxies.resolveProxyIntent(b, new Intent(), info).getComponent().getClassName();
        // Two different activities get different proxy classes, and asking again for a returns the
        // same one.
        assertTrue(!first.equals(second));
        assertEquals(first, proxies.resolveProxyIntent(a, new Intent(), info).getComponent().getClassName());
        // With a and b holding slots, no slot is free for c, so resolveProxyIntent returns null.
        assertNull(proxies.resolveProxyIntent(c, new Intent(), info));

        // no process holds the table any more: it is cleared and its slots are free again
        DynamicMappingTable table = proxies.resolver.mappingTable;
        try {
            // Releasing and dropping the file lock makes the table look unowned, which lets
            // resetTable clear it.
            table.fileLock.release();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        table.fileLock = null;
        table.resetTable();
        // After the reset, c gets the proxy that a held first.
        assertEquals(first, proxies.resolveProxyIntent(c, new Intent(), info).getComponent().getClassName());
    }

    @Test
    public void aPluginActivityStartsThroughItsProxyWithTheCallersIntentAndGetsItsLifecycle() throws Exception {
        PluginHost.install(manager, PluginHost.pluginInfo(TestPluginApk.build(tmp.getRoot())));
        PluginInstaller installer = manager.getPlugin(PluginHost.PLUGIN);

        // An intent for the plugin's own class, started through the plugin context, is rewritten
        // to target a proxy activity and recorded on the Application shadow.
        installer.pluginContext.startActivity(new Intent().setClassName(TestPluginApk.PACKAGE, TestPluginActivity.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("word", "ciao"));
        Intent proxyIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(ProxyActivity0.class.getName(), proxyIntent.getComponent().getClassName());

        // Building the proxy from that intent creates the plugin activity inside it, and its
        // content view shows the plugin's title.
        ActivityController<ProxyActivity0> controller = Robolectric.buildActivity(ProxyActivity0.class, proxyIntent).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        assertEquals(TestPluginApk.TITLE, ((TextView) content.getChildAt(0)).getText().toString());
        // The plugin activity sees the caller's extras through its proxy's intent.
        assertEquals("ciao", TestPluginActivity.last.proxy.getIntent().getStringExtra("word"));
        controller.pause().stop().destroy();
        // Each lifecycle call on the proxy is forwarded once, in order, to the plugin activity.
        assertEquals(Arrays.asList("onCreate", "onStart", "onResume", "onPause", "onStop", "onDestroy"), TestPluginActivity.lifecycle);
    }

    // The plugin's own storage: its folders, and a third-party plugin's isolated files and contexts

    @Test
    public void aPluginFolderIsOpenedToTheAppAlone() throws Exception {
        // as the app's umask makes it on a device: the owner's alone
        File dir = tmp.newFolder("execute");
        // The folder starts owner-only, and the assert expects openPermissions to leave it at
        // rwx------.
        Files.setPosixFilePermissions(dir.toPath(), PosixFilePermissions.fromString("rwx------"));
        PathManager.openPermissions(dir);
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir.toPath())));
    }

    @Test
    public void aThirdPartyPluginAppendsToItsOwnFile() throws Exception {
        Context context = installThirdParty().pluginContext;
        // MODE_PRIVATE writes the first part and MODE_APPEND adds to it, so the file holds both
        // parts in order.
        try (FileOutputStream out = context.openFileOutput("notes.txt", Context.MODE_PRIVATE)) {
            out.write("first ".getBytes());
        }
        try (FileOutputStream out = context.openFileOutput("notes.txt", Context.MODE_APPEND)) {
            out.write("second".getBytes());
        }
        // getFileStreamPath on the plugin context must point at the same file that openFileOutput
        // wrote.
        assertEquals("first second", new String(Files.readAllBytes(context.getFileStreamPath("notes.txt").toPath())));
    }

    @Test
    public void aThirdPartyPluginsLocaleContextStaysIsolated() throws Exception {
        Context context = installThirdParty().pluginContext;
        // A copy of the current configuration set to the Italian locale; the derived context must
        // keep the plugin's package name and files directory.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(Locale.ITALY);
        Context localized = context.createConfigurationContext(config);
        assertEquals(TestPluginApk.PACKAGE, localized.getPackageName());
        assertEquals(context.getFilesDir(), localized.getFilesDir());
    }

    private PluginInstaller installThirdParty() throws Exception {
        PluginInfo info = PluginHost.pluginInfo(TestPluginApk.build(tmp.getRoot()));
        // isThird is set before install, which is what sends this plugin down the third-party
        // path.
        info.isThird = true;
        PluginHost.install(manager, info);
        return manager.getPlugin(PluginHost.PLUGIN);
    }

    // The proxies of a plugin's components

    @Test
    public void aServiceOfAPluginThatDeclaresNoActivityIsFoundAsItsComponent() {
        PluginInfo info = new PluginInfo();
        info.name = "serviceplugin";
        // The installer is built by hand and put straight into manager.plugins without an install;
        // its package info has services and no activities.
        PluginInstaller installer = new PluginInstaller(app.getClassLoader(), app, info.name, info);
        ServiceInfo service = new ServiceInfo();
        service.name = TestPluginApk.PACKAGE + ".PluginService";
        installer.packageInfo = new PackageInfo();
        installer.packageInfo.services = new ServiceInfo[]{service};
        manager.plugins.put(info.name, installer);

        // The service is found by name even though the plugin declares no activity.
        assertTrue(PluginProxy.hasComponentInfo(info.name, service.name));
    }

    @Test
    public void aFileOpenedWithACancellationSignalReachesThePluginProvidersOverride() throws Exception {
        PluginHost.install(manager, PluginHost.pluginInfo(TestPluginApk.build(tmp.getRoot())));
        // setupContentProvider creates the proxy provider and runs its onCreate before the test
        // uses it.
        FileProviderProxy proxy = Robolectric.setupContentProvider(FileProviderProxy.class);
        PluginFileProvider.file = tmp.newFile("shared.txt");
        CancellationSignal signal = new CancellationSignal();

        // The proxy forwards the three-argument openFile to PluginFileProvider, which records the
        // signal.
        ParcelFileDescriptor opened = proxy.openFile(Uri.parse("content://plugin.files/shared.txt"), "r", signal);

        assertNotNull(opened);
        opened.close();
        // The very signal object passed in must reach the plugin provider.
        assertSame(signal, PluginFileProvider.signal);
    }

    @Test
    public void aProxyRecreatedBeforeItsPluginLoadsSavesItsStateIntoTheGivenBundle() {
        // No plugin named notloaded was installed, so the proxy comes up without its plugin
        // activity.
        Intent intent = new Intent(app, ProxyActivity0.class).putExtra("agile_plugin_name", "notloaded")
                .putExtra("agile_component_name", TestPluginActivity.class.getName());
        Bundle saved = new Bundle();
        // The first proxy saves into saved; the second is recreated from it and must still write
        // view hierarchy state into outState.
        Robolectric.buildActivity(ProxyActivity0.class, intent).setup().saveInstanceState(saved);

        Bundle outState = new Bundle();
        Robolectric.buildActivity(ProxyActivity0.class, intent).setup(saved).saveInstanceState(outState);

        assertTrue(outState.containsKey("android:viewHierarchyState"));
    }

    /** A plugin provider that serves files only through the cancellable openFile. */
    public static class PluginFileProvider extends ContentProvider {
        /**
         * Static so the test can set the file and read the signal without holding the provider
         * instance.
         */
        static File file;
        static CancellationSignal signal;

        /**
         * Records the signal it was given, then opens the file read-only; the other overrides
         * return null or 0.
         */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
            PluginFileProvider.signal = signal;
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Routes this provider's calls to PluginFileProvider in the test plugin through
     * PluginProxyProvider.
     */
    public static class FileProviderProxy extends PluginProxyProvider {
        @Override
        public String getPluginName() {
            return PluginHost.PLUGIN;
        }

        @Override
        public String getProviderName() {
            return PluginFileProvider.class.getName();
        }
    }

    /**
     * Builds a ComponentRecord for an activity in the test plugin's package; for example, A
     * becomes the package name followed by .A.
     */
    private ComponentRecord activityRecord(String name) {
        PackageInfo pluginPackage = new PackageInfo();
        pluginPackage.packageName = TestPluginApk.PACKAGE;
        pluginPackage.applicationInfo = new ApplicationInfo();
        ActivityInfo activity = new ActivityInfo();
        activity.name = TestPluginApk.PACKAGE + "." + name;
        activity.packageName = TestPluginApk.PACKAGE;
        return new ComponentRecord(new PluginPackage(app, "", PluginHost.PLUGIN, false, pluginPackage), activity);
    }
}
