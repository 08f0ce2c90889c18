package app.cloud.client.core.util;

/**
 * Holds the session's encryption key for the parts that encrypt traffic.
 */
public final class CryptoUtil {
    /** The key loaded last. */
    public static volatile String key;

    private CryptoUtil() {
    }

    public static void loadKey(String encKey) {
        key = encKey;
    }
}
