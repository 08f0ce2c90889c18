package app.cloud.client.core.util;

/**
 * Tells that the session encrypts its traffic, with the key loaded into CryptoUtil.
 */
public final class EncryptInfo {
}
