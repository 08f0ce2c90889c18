package com.netease.android.cloudgame.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.netease.android.cloudgame.application.CGApp;

import java.util.UUID;

/** Device facts for reports: id, memory, battery. */
public final class DevicesUtils {
    private DevicesUtils() {
    }

    /** ANDROID_ID, or else an id made once and kept in the app's prefs. */
    public static String getDeviceId() {
        Context context = CGApp.getAppContext();
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences sp = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        id = sp.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("device_id", id).apply();
        }
        return id;
    }

    /** Bytes the app's Java heap uses. */
    public static long getAppMemory() {
        Runtime rt = Runtime.getRuntime();
        return rt.totalMemory() - rt.freeMemory();
    }

    /** The device's memory in bytes. */
    public static long getTotalMemory() {
        return memoryInfo().totalMem;
    }

    /** Bytes of the device's memory in use. */
    public static long getSystemMemory() {
        ActivityManager.MemoryInfo info = memoryInfo();
        return info.totalMem - info.availMem;
    }

    /** Battery charge in percent. */
    public static int getBatteryLevel(Context context) {
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        return bm == null ? 0 : bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    private static ActivityManager.MemoryInfo memoryInfo() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) CGApp.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            am.getMemoryInfo(info);
        }
        return info;
    }
}
