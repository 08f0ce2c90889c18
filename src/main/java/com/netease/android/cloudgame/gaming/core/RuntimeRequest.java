package com.netease.android.cloudgame.gaming.core;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * What a game screen is asked to play: the game, the user and the chosen region and quality. It
 * travels to the game fragment under the argument "PARAM".
 */
public class RuntimeRequest implements Serializable {
    public String gameCode;
    public String userId;
    public String region;
    public String regionName;
    public String quality;
    public int bandwidth;
    public boolean pc;
    /** The cloud that runs the game: "ali" (the PaaS path of this app), "hmy" or "hsz". */
    public String platform = "ali";
    /** Whether the game runs on a cloud phone. */
    public boolean cloudMobile;

    /** A request is ready to play once it names a game. */
    public boolean isReady() {
        return !TextUtils.isEmpty(gameCode);
    }

    public boolean isCloudMobile() {
        return cloudMobile;
    }

    public boolean isAliGame() {
        return "ali".equals(platform);
    }

    public boolean isHmyGame() {
        return "hmy".equals(platform);
    }

    public boolean isHszGame() {
        return "hsz".equals(platform);
    }
}
