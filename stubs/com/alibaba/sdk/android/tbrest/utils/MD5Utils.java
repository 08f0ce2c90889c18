/*
 * Stand-in for the EMAS rest library's hex helper (com.alibaba.sdk.android.tbrest.utils).
 */
package com.alibaba.sdk.android.tbrest.utils;

public class MD5Utils {
    /** Lower-case hex, two digits per byte. */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
