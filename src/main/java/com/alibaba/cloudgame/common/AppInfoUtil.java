/*
 * Reads the host app's package info for its version name and code, and finds the name of the
 * running process, each falling back to a default when the platform gives nothing.
 */
package com.alibaba.cloudgame.common;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Process;

/**
 * The host app's version and the current process name.
 */
public class AppInfoUtil {

    private static PackageInfo getPackageInfo(Context context) {
        // Any failure, such as the package not being found, yields null, which both version
        // getters turn into their defaults.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /** The version name, "" when unknown. */
    public static String getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** The version code, 0 when unknown. */
    public static long getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.getLongVersionCode();
    }

    public static String getProcessName(Context context) {
        // Three tries in order: the platform's own answer, then the running process whose pid
        // matches this one, then the package name, which is the name of the app's default process.
        String name = Application.getProcessName();
        if (name != null) {
            return name;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null && manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return context.getPackageName();
    }
}
