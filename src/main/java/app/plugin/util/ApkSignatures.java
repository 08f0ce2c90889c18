package app.plugin.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Reads a plugin apk's package info with its components, meta-data and signatures. An apk whose
 * signatures can't be read (e.g. unsigned) is read without them: signatures are then null.
 */
public class ApkSignatures {

    @SuppressWarnings("deprecation")
    public static PackageInfo getSignedPackageInfo(PackageManager pm, String apkPath) {
        int flags = PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS
                | PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA;
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, flags | PackageManager.GET_SIGNATURES);
        if (info == null) {
            info = pm.getPackageArchiveInfo(apkPath, flags);
        }
        if (info == null) {
            throw new IllegalArgumentException("not a readable apk: " + apkPath);
        }
        return info;
    }
}
