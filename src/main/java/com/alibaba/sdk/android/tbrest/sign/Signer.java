/*
 * Computes HMAC-SHA1 signatures of request strings and returns them as hex text through
 * MD5Utils.toHexString. A Signer holds an app key, a secret and a flag. When the flag is set, sign
 * keys the MAC with the secret's bytes; otherwise it uses a built-in key that is decoded through
 * RC4 on first use and then cached in decodedKey. Both appKey and secret must be non-null before
 * anything is signed, even when the built-in key is the one used.
 */
package com.alibaba.sdk.android.tbrest.sign;

import com.alibaba.sdk.android.tbrest.utils.LogUtil;
import com.alibaba.sdk.android.tbrest.utils.MD5Utils;
import com.alibaba.sdk.android.tbrest.utils.RC4;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Signer {
    public boolean useSecretDirectly = false;
    public String appKey = null;
    public String secret = null;
    /**
     * Stays null until the first sign call that does not use the secret directly; after that it
     * holds the RC4 output for reuse.
     */
    public byte[] decodedKey;

    public Signer(String appKey, String secret, boolean useSecretDirectly) {
        this.decodedKey = null;
        this.appKey = appKey;
        this.secret = secret;
        this.useSecretDirectly = useSecretDirectly;
    }

    /**
     * A new Mac is created on every call, so calls share no MAC state; the key bytes are used
     * unchanged as the raw HMAC key.
     */
    public static String hmacSha1Hex(byte[] key, byte[] content) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
        return MD5Utils.toHexString(mac.doFinal(content));
    }

    private byte[] getDecodedKey() {
        if (this.decodedKey == null) {
            // Placeholder for the RC4-encoded built-in signing key.
            byte[] encodedKey = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            // The result is cached, so RC4 runs at most once for the cached value and later
            // signatures skip decoding.
            this.decodedKey = RC4.rc4(encodedKey);
        }

        return this.decodedKey;
    }

    public String sign(String signString) {
        // appKey is only checked here and never goes into the MAC, so a signature depends on the
        // key bytes and signString alone.
        if (this.appKey != null && this.secret != null) {
            if (signString == null) {
                return null;
            } else {
                String hmacSha1 = "";

                try {
                    if (this.useSecretDirectly) {
                        // String.getBytes() with no charset uses the platform default, so both the
                        // key and the signed bytes depend on it.
                        hmacSha1 = hmacSha1Hex(this.secret.getBytes(), signString.getBytes());
                    } else {
                        hmacSha1 = hmacSha1Hex(this.getDecodedKey(), signString.getBytes());
                    }
                } catch (Exception e) {
                }

                // Any failure inside the try leaves hmacSha1 as the empty string, so callers get
                // "" in that case; null is returned only for missing credentials or a null
                // signString.
                return hmacSha1;
            }
        } else {
            LogUtil.e("There is no appkey,please check it!");
            return null;
        }
    }
}
