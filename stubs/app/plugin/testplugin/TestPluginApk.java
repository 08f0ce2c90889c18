/*
 * Stand-in for the SDK's plugins (their APKs come from the SDK's plugin hosts): one plugin, built
 * with aapt from this folder (a manifest with an Application and an Activity, a string and a layout)
 * under the package name that each plugin is given. It has no dex: under Robolectric the plugin
 * class loader resolves the plugin's classes (this package) through its parent.
 */
package app.plugin.testplugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

public final class TestPluginApk {
    public static final String PACKAGE = "app.plugin.testplugin";
    public static final String TITLE = "Hello from the test plugin";

    private TestPluginApk() {
    }

    /** The plugin at the version code of its manifest (3). */
    public static File build(File outDir) throws Exception {
        return build(outDir, PACKAGE, 3);
    }

    /** The plugin packed with the given version code, for update offers. */
    public static byte[] build(int versionCode) throws Exception {
        return build(PACKAGE, versionCode);
    }

    /** The plugin packed under the given package name and version code. */
    public static byte[] build(String packageName, int versionCode) throws Exception {
        return Files.readAllBytes(build(Files.createTempDirectory("testplugin").toFile(), packageName, versionCode).toPath());
    }

    private static File build(File outDir, String packageName, int versionCode) throws Exception {
        File src = new File("stubs/app/plugin/testplugin");
        outDir.mkdirs();
        File manifest = new File(outDir, "AndroidManifest.xml");
        String text = new String(Files.readAllBytes(new File(src, "AndroidManifest.xml").toPath()), StandardCharsets.UTF_8);
        Files.write(manifest.toPath(), text.replaceFirst("package=\"[^\"]+\"", "package=\"" + packageName + "\"")
                .replaceFirst("android:versionCode=\"\\d+\"", "android:versionCode=\"" + versionCode + "\"")
                .getBytes(StandardCharsets.UTF_8));
        File apk = new File(outDir, "testplugin.apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f",
                "-M", manifest.getPath(),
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
