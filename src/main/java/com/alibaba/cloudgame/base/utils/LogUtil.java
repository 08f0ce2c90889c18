package com.alibaba.cloudgame.base.utils;

import android.util.Log;

/**
 * The SDK's log: every message goes to the Android log at error level under the caller's tag.
 */
public class LogUtil {

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
