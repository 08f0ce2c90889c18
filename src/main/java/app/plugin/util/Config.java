package app.plugin.util;

/** Plugin framework switches. */
public class Config {
    /** In debug mode a local apk under PathManager.getPluginDir() replaces the packaged one and update checks are off. */
    public static boolean debug = false;
}
