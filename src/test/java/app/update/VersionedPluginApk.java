package app.update;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The test plugin (src/test/resources/testplugin) packed by aapt with the given version code, for update offers. */
public final class VersionedPluginApk {
    private VersionedPluginApk() {
    }

    public static byte[] build(int versionCode) throws Exception {
        File dir = Files.createTempDirectory("testplugin").toFile();
        String manifest = new String(Files.readAllBytes(Paths.get("src/test/resources/testplugin/AndroidManifest.xml")), StandardCharsets.UTF_8)
                .replaceFirst("android:versionCode=\"\\d+\"", "android:versionCode=\"" + versionCode + "\"");
        File manifestFile = new File(dir, "AndroidManifest.xml");
        Files.write(manifestFile.toPath(), manifest.getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, "plugin.apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifestFile.getPath(),
                "-S", "src/test/resources/testplugin/res", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", apk.getPath()).redirectErrorStream(true).start();
        String out = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + out);
        }
        return Files.readAllBytes(apk.toPath());
    }
}
