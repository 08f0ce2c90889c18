package com.calbetra.agileplugin.entity;

/**
 * The steps of a plugin install, in the order they run; compareTo follows this order, so a later
 * step compares greater. INSTALL_FAIL is the last: a failed install compares past every step.
 */
public enum InstallStep {
    INSTALL_NOP,
    INSTALL_PRE_INIT,
    INSTALL_APK,
    INSTALL_PACKAGE_INFO,
    INSTALL_LOADED_APK,
    INSTALL_SO,
    INSTALL_DEX,
    INSTALL_CONTEXT,
    INSTALL_APPLICATION,
    INSTALL_FAIL
}
