package com.netease.android.cloud.push.data;

/**
 * Push: the user's level changed.
 */
public class ResponseUserLevel extends PushMessage {
    public int level;

    public int getUserLevel() {
        return level;
    }
}
