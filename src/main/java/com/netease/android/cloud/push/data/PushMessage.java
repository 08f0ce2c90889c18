package com.netease.android.cloud.push.data;

/**
 * Base type of the push messages the app receives; the push service hands each one to its
 * listeners.
 */
public class PushMessage {
}
