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

    /** A request is ready to play once it names a game. */
    public boolean isReady() {
        return !TextUtils.isEmpty(gameCode);
    }
}
