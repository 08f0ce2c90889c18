/*
 * Wraps the "cg_mini_local" SharedPreferences, which are opened on first use and cached in sp.
 * Writes use apply(), so they are saved in the background while reads in the same process see the
 * new values at once.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.android.cloudgame.application.CGApp;

/** The mini client's local settings ("cg_mini_local"). */
public final class LocalPrefs {
    public static final LocalPrefs INSTANCE = new LocalPrefs();
    /** The prefs file, opened on first use. */
    public static SharedPreferences sp;

    private LocalPrefs() {
    }

    private static SharedPreferences prefs() {
        if (sp == null) {
            sp = CGApp.getAppContext().getSharedPreferences("cg_mini_local", Context.MODE_PRIVATE);
        }
        return sp;
    }

    public int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /**
     * A missing key reads as 0.
     */
    public long getLong(Context context, String key) {
        return prefs().getLong(key, 0L);
    }
}
