package com.netease.android.cloudgame.rtc.utils;

/** How the stream is drawn; the order is the one RtcClient.createView switches on. */
public enum CGRenderType {
    DEFAULT_RENDER,
    OPENGL_RENDER,
    TEXTURE_RENDER,
    SOFTWARE_RENDER
}
