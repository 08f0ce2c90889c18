/* Stand-in for the Taobao downloader library (not served here): its log, onto android.util.Log. */
package com.taobao.downloader.util;

import android.util.Log;

public class DLog {
    /** The level as callers pass it (1 before a debug line, 2 before an info line); all print. */
    public static boolean isPrintLog(int level) {
        return true;
    }

    public static void d(String tag, String msg, Object... args) {
        Log.d(tag, join(msg, args));
    }

    public static void i(String tag, String msg, Object... args) {
        Log.i(tag, join(msg, args));
    }

    public static void w(String tag, String msg, Object... args) {
        Log.w(tag, join(msg, args));
    }

    public static void e(String tag, String msg, Object... args) {
        Log.e(tag, join(msg, args));
    }

    private static String join(String msg, Object... args) {
        StringBuilder sb = new StringBuilder(String.valueOf(msg));
        if (args != null) {
            for (Object arg : args) {
                sb.append(' ').append(arg);
            }
        }
        return sb.toString();
    }
}
