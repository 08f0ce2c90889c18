/*
 * Gathers device and host-app facts when it is built. It stores them both as fields and as a
 * systemInfo map keyed by the short names used in reports. The static helpers can be called on
 * their own. The constructor fills the map once, and getSystemInfoMap returns that same live map.
 */
package com.alibaba.cloudgame;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.alibaba.cloudgame.base.utils.NetworkUtils;
import com.ut.device.UTDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * 设备信息类
 */
public class DeviceInfo {
    /**
     * Device identifier taken from UTDevice.getUtdid for the given context.
     */
    public String utdid;
    /**
     * App 包名
     */
    public String appPackageName;
    public String os;
    public String osVersion;

    public Map<String, Object> systemInfo = new HashMap<>();

    /**
     * The context must not be null: getDpi dereferences it without a check, even though
     * getResolution tolerates null.
     */
    public DeviceInfo(Context context) {
        utdid = UTDevice.getUtdid(context);
        appPackageName = getAppPackageName(context);
        os = "Android";
        osVersion = android.os.Build.VERSION.RELEASE;

        // Holds the package name, or an empty string when the package lookup failed.
        systemInfo.put("appPackageKey", appPackageName);
        // 设备品牌
        systemInfo.put("brand", android.os.Build.BRAND);
        // 手机型号
        systemInfo.put("btype", android.os.Build.MODEL);
        systemInfo.put("utdid", utdid);
        // 手机网络
        systemInfo.put("network", NetworkUtils.getNetworkType(context));
        // 操作系统
        systemInfo.put("os", os);
        // 操作系统版本
        systemInfo.put("osVer", osVersion);
        // Width is always the larger side, so a phone reporting 1080x2400 in portrait gives
        // "2400x1080", the same as in landscape.
        systemInfo.put("resolution", getResolution(context));
        // sdk版本
        systemInfo.put("sdkVersion", ACGGamePaaSService.getUtilManager().getVersion());
        // sdk api等级
        systemInfo.put("apiLevel", String.valueOf(android.os.Build.VERSION.SDK_INT));
        systemInfo.put("from", "android");

        // Stored as an Integer, whereas apiLevel is converted to a String.
        systemInfo.put("dpi", getDpi(context));
    }

    /**
     * Returns an empty string instead of null when the package info can't be read.
     */
    public static String getAppPackageName(Context ctx) {
        PackageInfo packageInfo = getPackageInfo(ctx);
        if (packageInfo == null) {
            return "";
        }

        return packageInfo.packageName;
    }

    /**
     * Any exception from the package manager is printed and turns into null.
     */
    public static PackageInfo getPackageInfo(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static int getDpi(Context context) {
        DisplayMetrics outMetrics = context.getResources().getDisplayMetrics();
        return outMetrics.densityDpi;
    }

    public static String getResolution(Context context) {
        if (context == null) {
            return "";
        }
        // getRealSize gives the full display size rather than the area available to the app
        // window.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point outPoint = new Point();
        display.getRealSize(outPoint);
        int wx = outPoint.x;
        int hy = outPoint.y;

        String resolution = "";
        // If either side is zero or negative, the resolution stays an empty string.
        if(wx > 0 && hy > 0){
            int width = Math.max(wx, hy);
            int height = Math.min(wx, hy);
            resolution = width + "x" + height;
        }

        return resolution;
    }

    /**
     * Changes the caller makes to the returned map show up in this object.
     */
    public Map<String, Object> getSystemInfoMap() {
        return systemInfo;
    }
}
