package com.netease.android.cloud.push.data;

/**
 * Push: the state of a payment ("paid" once done).
 */
public class ResponsePaymentStatus extends PushMessage {
    public String status;
}
