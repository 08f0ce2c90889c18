/*
 * Logs how much free space the filesystem holding a target path has, compared with a requested
 * byte count. StatFs needs an existing path, so the target, often a file not yet downloaded, is
 * first walked up to its nearest existing ancestor. Nothing is returned or thrown: a shortfall
 * changes no outcome, and any exception is logged.
 */
package app.storage;

import android.os.StatFs;
import android.util.Log;

import app.plugin.core.PluginInstaller;

import java.io.File;

public class StorageSpaceChecker {
    private static final String TAG = "APlugin";

    /**
     * applySpace is in bytes and is compared with StatFs.getAvailableBytes. Example: 50 MB free
     * against a 60 MB request only logs both numbers.
     */
    public static void checkAvailableSpace(PluginInstaller installer,
                                           long applySpace, String targetPath) {
        try {
            String existPath = findExistingPath(targetPath);
            StatFs statFs = new StatFs(existPath);
            long availableSize = statFs.getAvailableBytes();
            Log.e(TAG, "available space: " + availableSize + ", apply space: " + applySpace);
            if (availableSize < applySpace) {
                // queries the free space again; the result is not used
                String recheckPath = findExistingPath(targetPath);
                StatFs recheckStatFs = new StatFs(recheckPath);
                long recheckedSize = recheckStatFs.getAvailableBytes();
            }
        } catch (Exception e) {
            Log.e(TAG, "apply space fail: ", e);
        }
    }

    // Walks up to the nearest ancestor that exists, or null if there is none.
    public static String findExistingPath(String targetPath) {
        // For an absolute path the walk stops at the filesystem root at the latest.
        File targetFile = new File(targetPath);
        while (targetFile != null && !targetFile.exists()) {
            targetFile = targetFile.getParentFile();
        }
        return targetFile != null ? targetFile.getAbsolutePath() : null;
    }
}
