package com.netease.android.cloud.push.data;

/**
 * Push: the account logged in on another device, so this one is logged out.
 */
public class ResponseCancellationByOtherEndpoint extends PushMessage {
}
