package app.plugin.testplugin;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Builds the test plugin apk with aapt from src/test/resources/testplugin (a manifest with an
 * Application and an Activity, a string and a layout). It has no dex: under Robolectric the plugin
 * class loader resolves the plugin's classes (this package) through its parent.
 */
public final class TestPluginApk {
    public static final String PACKAGE = "app.plugin.testplugin";
    public static final String TITLE = "Hello from the test plugin";

    private TestPluginApk() {
    }

    public static File build(File outDir) throws Exception {
        File src = new File(TestPluginApk.class.getResource("/testplugin/AndroidManifest.xml").toURI()).getParentFile();
        File apk = new File(outDir, "testplugin.apk");
        outDir.mkdirs();
        Process aapt = new ProcessBuilder("aapt", "package", "-f",
                "-M", new File(src, "AndroidManifest.xml").getPath(),
                "-S", new File(src, "res").getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", apk.getPath()).redirectErrorStream(true).start();
        String output = new String(aapt.getInputStream().readAllBytes());
        if (!aapt.waitFor(60, TimeUnit.SECONDS) || aapt.exitValue() != 0) {
            throw new IllegalStateException("aapt failed: " + output);
        }
        return apk;
    }
}
