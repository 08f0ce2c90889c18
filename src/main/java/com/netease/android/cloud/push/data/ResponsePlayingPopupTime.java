package com.netease.android.cloud.push.data;

import android.text.TextUtils;

/**
 * Push: open a web page over the game while playing.
 */
public class ResponsePlayingPopupTime extends PushMessage {
    public String url;

    public boolean isInValidData() {
        return TextUtils.isEmpty(url);
    }
}
