package com.netease.android.cloud.push.data;

/**
 * Push: an error of the push session (1006: the login token is no longer valid).
 */
public class ResponseError extends PushMessage {
    public int code;
}
