package com.netease.android.cloudgame.gaming.net;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * The player's common game settings.
 */
public class CommonSettingResponse {
    @SerializedName("show_network")
    public boolean showNetwork;

    /** Key transparency as a 0..100 progress. */
    @SerializedName("key_transparency")
    public int keyTransparency;

    @SerializedName("mouse_sensitivity")
    public float mouseSensitivity = 1.0f;

    /** The game's own section; null when the game sends none. */
    @Nullable
    @SerializedName("game")
    public Game game;

    public float getMouseSensitivity() {
        return mouseSensitivity;
    }

    /** Transparency progress 0..100 to alpha 1..0, e.g. 25 gives 0.75. */
    public static float progress2Alpha(int progress) {
        return (100 - Math.max(0, Math.min(100, progress))) / 100.0f;
    }

    public static class Game {
        @SerializedName("fps")
        public int fps;
    }
}
