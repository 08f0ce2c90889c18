/*
 * Reads the active network from ConnectivityManager and says whether it is connected and of which
 * type; both public methods share one lookup that turns any failure into no network.
 */
package com.alibaba.cloudgame.base.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state from ConnectivityManager, without any probe ("ping") of a host.
 */
public class NetworkUtils {

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        try {
            // A failed lookup, such as one the platform refuses, is logged and read as null, so
            // callers see no network instead of an exception.
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager == null ? null : manager.getActiveNetworkInfo();
        } catch (Exception e) {
            LogUtil.e("NetworkUtils", e.getMessage());
            return null;
        }
    }

    /**
     * "wifi", "mobile", "ethernet", another connected type's name in lower case, or "none".
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A network that exists but is still connecting counts as "none" too.
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            default:
                // A type named "VPN" gives "vpn"; String.valueOf turns a null name into "null"
                // instead of failing.
                return String.valueOf(info.getTypeName()).toLowerCase();
        }
    }

    public static boolean isNetworkConnectedWithoutPing(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }
}
