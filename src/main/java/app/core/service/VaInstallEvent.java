package app.core.service;

/**
 * A package was installed on the device.
 */
public final class VaInstallEvent {
}
