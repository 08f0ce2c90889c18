package com.netease.android.cloud.push.data;

/**
 * Push: the user's free play time ran out.
 */
public class ResponseRunOutTimeQuit extends PushMessage {
}
