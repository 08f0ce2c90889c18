package com.netease.android.cloud.push.data;

/**
 * Push: a play was exited (elsewhere or by the server), with the play id and the kick code.
 */
public class ResponseExitPlay extends PushMessage {
    public String playId = "";
    public int kickCode;
}
