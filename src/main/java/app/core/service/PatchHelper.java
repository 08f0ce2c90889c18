package app.core.service;

import app.config.LocalPrefs;

/**
 * Patch (delta) downloads of the full game. This app has no patch downloader, so none is
 * supported; a saved patch progress ("patch_progress") is still reported.
 */
public final class PatchHelper {
    private PatchHelper() {
    }

    public static boolean isPatchSupported() {
        return false;
    }

    public static boolean hasPatchProgress() {
        return LocalPrefs.INSTANCE.getLong(null, "patch_progress") > 0;
    }
}
