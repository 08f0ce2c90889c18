/*
 * Reads the installed app's version name, version code and build variant from PackageManager.
 * Version lookups go through packageInfo, which returns null when the package cannot be found.
 * Callers therefore get "" or 0 instead of an exception. The no-argument forms use CGApp's
 * application context.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.netease.android.cloudgame.application.CGApp;

/** The installed app's version and build variant. */
public final class AppInfo {
    private AppInfo() {
    }

    public static String getVersionName() {
        return getVersionName(CGApp.getContext());
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        // A missing package record and an unset versionName both give "", so the result is never
        // null.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode() {
        PackageInfo info = packageInfo(CGApp.getContext());
        // versionCode is read despite its deprecation, and a failed lookup gives 0.
        return info == null ? 0 : info.versionCode;
    }

    /** The version as reports show it: the version name. */
    public static String getVersion() {
        return getVersionName();
    }

    /** The build variant from the manifest's meta-data "VARIANT", or "". */
    public static String getVariant(Context context) {
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String v = meta == null ? null : meta.getString("VARIANT");
            return v == null ? "" : v;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
