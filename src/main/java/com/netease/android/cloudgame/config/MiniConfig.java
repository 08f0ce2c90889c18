/*
 * Gives the mini client's menu titles: each getter asks RemoteConfig for the text under group
 * "mini" and its own key, passing the app's built-in string as the fallback.
 */
package com.netease.android.cloudgame.config;

import com.netease.android.cloudgame.application.CGApp;
import com.netease.android.cloudgame.gaming.R;

import app.config.RemoteConfig;

/**
 * The mini client's menu titles: remote texts of group "mini", else the built-in ones.
 */
public final class MiniConfig {
    public static final MiniConfig INSTANCE = new MiniConfig();

    private MiniConfig() {
    }

    public String getGameTitle() {
        return text("game_title", R.string.gaming_menu_game_title);
    }

    public String getAccountTitle() {
        return text("account_title", R.string.gaming_menu_account_title);
    }

    public String getRemainTitle() {
        return text("remain_title", R.string.gaming_menu_remain_title);
    }

    /**
     * The fallback string is read from resources on every call, so CGApp must be initialised
     * first.
     */
    private static String text(String key, int def) {
        return RemoteConfig.INSTANCE.getText("mini", key, CGApp.getAppResources().getString(def));
    }
}
