package com.netease.android.cloud.push.data;

/**
 * Push: the count of unread messages.
 */
public class ResponseMessage extends PushMessage {
    public int unreadCount;
}
