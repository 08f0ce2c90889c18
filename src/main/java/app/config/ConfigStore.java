/*
 * Names the "generic_config" preferences and their keys. The prefs open when the class loads, so
 * the app context must exist by then.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.android.cloudgame.application.CGApp;

/**
 * The server's generic configs as last fetched (LocalStore), kept under "generic_config_GROUP_KEY".
 */
public final class ConfigStore {
    public static final ConfigStore INSTANCE = new ConfigStore();
    public static final SharedPreferences prefs =
            CGApp.getAppContext().getSharedPreferences("generic_config", Context.MODE_PRIVATE);

    private ConfigStore() {
    }

    /**
     * key("screenshot", "game_codes") gives "generic_config_screenshot_game_codes".
     */
    public static String key(String group, String key) {
        return "generic_config_" + group + "_" + key;
    }
}
