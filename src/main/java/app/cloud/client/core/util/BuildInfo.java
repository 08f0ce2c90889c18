package app.cloud.client.core.util;

/**
 * Facts of this build.
 */
public final class BuildInfo {
    private BuildInfo() {
    }

    /** The build's name as log file names carry it: the setting "cloudgame.build", "" by default. */
    public static String getBuildName() {
        return System.getProperty("cloudgame.build", "");
    }
}
