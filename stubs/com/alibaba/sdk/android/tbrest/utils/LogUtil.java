/*
 * Stand-in for the EMAS rest library's log (com.alibaba.sdk.android.tbrest.utils, not served here).
 */
package com.alibaba.sdk.android.tbrest.utils;

public class LogUtil {
    public static void e(String msg) {
        android.util.Log.e("tbrest", String.valueOf(msg));
    }
}
