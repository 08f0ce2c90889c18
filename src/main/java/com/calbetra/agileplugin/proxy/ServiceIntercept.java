package com.calbetra.agileplugin.proxy;

/**
 * Records the host's class loader once the plugin environment is set up; service starts made
 * through plugin contexts are then checked by ServiceChecker against the plugins of this host.
 */
public class ServiceIntercept {
    public static ClassLoader hostClassLoader;

    public static void intercept(ClassLoader classLoader) {
        hostClassLoader = classLoader;
    }
}
