package com.netease.android.cloud.push.data;

/**
 * A queue ticket pushed by the server, kept as its JSON text.
 */
public class DataTicket {
    public String jsonString;
}
