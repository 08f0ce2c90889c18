package com.netease.android.cloud.push.data;

/**
 * Push: the private chat switch of the user changed.
 */
public class ResponsePrivateChatSwitch extends PushMessage {
    public boolean is_on;

    public boolean isOn() {
        return is_on;
    }
}
