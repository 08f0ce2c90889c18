/*
 * Stand-in for the EMAS rest library's RC4 helper (com.alibaba.sdk.android.tbrest.utils). Its only
 * caller decodes the library's hidden built-in signing key; that key stays hidden: this stand-in
 * decodes nothing and hands back a copy of the bytes it is given.
 */
package com.alibaba.sdk.android.tbrest.utils;

public class RC4 {
    public static byte[] rc4(byte[] data) {
        return data == null ? null : data.clone();
    }
}
