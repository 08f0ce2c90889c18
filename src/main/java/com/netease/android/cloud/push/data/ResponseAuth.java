package com.netease.android.cloud.push.data;

/**
 * Push: the push connection was authorised; may carry a queue ticket (or its tips).
 */
public class ResponseAuth extends PushMessage {
    public DataTicket ticket;
    public DataTicket ticketTips;
}
