package app.gaming.runtime;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.netease.android.cloudgame.application.CGApp;
import com.netease.android.cloudgame.gaming.net.CommonSettingResponse;

/**
 * Part of the runtime contract (GamingRuntime.createState); no runtime here keeps data in it.
 */
public class RuntimeState {
    /** Gets the settings loaded by loadSetting. */
    public interface SettingCallback {
        void onSetting(@NonNull CommonSettingResponse setting);
    }

    // menu: the player's common settings, kept on this device ("gaming_common")

    /** Loads the player's common settings; there is no game section, as no game told its own. */
    public void loadSetting(@NonNull GamingRuntime runtime, @NonNull SettingCallback callback) {
        SharedPreferences sp = prefs();
        CommonSettingResponse setting = new CommonSettingResponse();
        setting.showNetwork = sp.getBoolean("show_network", false);
        setting.keyTransparency = sp.getInt("key_transparency", 0);
        setting.mouseSensitivity = sp.getFloat("mouse_sensitivity", 1.0f);
        callback.onSetting(setting);
    }

    /** Sets the network overlay; it is saved only when the player chose it (save). */
    public void setShowNetwork(@NonNull GamingRuntime runtime, boolean show, boolean save) {
        if (save) prefs().edit().putBoolean("show_network", show).apply();
    }

    private static SharedPreferences prefs() {
        return CGApp.getAppContext().getSharedPreferences("gaming_common", Context.MODE_PRIVATE);
    }
}
