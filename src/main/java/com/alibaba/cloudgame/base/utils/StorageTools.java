/*
 * Stores and reads string settings in one app-private SharedPreferences file named by
 * PREFERENCE_NAME.
 */
package com.alibaba.cloudgame.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's key-value store: one private SharedPreferences file. A missing key reads as "".
 */
public class StorageTools {
    public static final String PREFERENCE_NAME = "cloudgame_sdk";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static String getPreference(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    public static void savePreference(Context context, String key, String value) {
        // apply updates the in-memory copy at once and writes to disk in the background; a null
        // value removes the key, so it later reads as "".
        getPreferences(context).edit().putString(key, value).apply();
    }
}
