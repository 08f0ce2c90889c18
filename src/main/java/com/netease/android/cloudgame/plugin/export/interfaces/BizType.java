package com.netease.android.cloudgame.plugin.export.interfaces;

/**
 * The cloud-game businesses a sign-in client is asked for.
 */
public enum BizType {
    ALI
}
