/*
 * MD5 digests as lower-case hex. md5Bytes and getMd5 share newDigest and toHex, and md5File wraps
 * getMd5 so read failures become "".
 */
package app.plugin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.plugin.util2.CommonUtils;

/** MD5 as 32 lower-case hex characters. */
public class Md5Utils {

    public static String md5Bytes(byte[] bytes) {
        MessageDigest digest = newDigest();
        digest.update(bytes);
        return toHex(digest.digest());
    }

    /** Reads the stream to its end and closes it. */
    public static String getMd5(InputStream in) throws IOException {
        try {
            MessageDigest digest = newDigest();
            // Reads in 8 KB chunks, so a file of any size is digested without being fully loaded.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            return toHex(digest.digest());
        } finally {
            // The stream is closed on success and on failure.
            CommonUtils.closeQuietly(in);
        }
    }

    /** The file's md5, or "" when it can't be read. */
    public static String md5File(File file) {
        try {
            // A missing file throws FileNotFoundException, an IOException, so it also gives "".
            return getMd5(new FileInputStream(file));
        } catch (IOException e) {
            return "";
        }
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked, so callers need no checked exception.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking undoes sign extension: byte 0xAF (-81) gives high nibble 10 and low nibble
            // 15, so "af".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
