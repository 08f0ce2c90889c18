/*
 * Stand-in for the EMAS MTOP network library (com.alibaba.emas.mtop, not served here): global switches.
 */
package com.alibaba.emas.mtop.mtop.global;

public class SwitchConfig {
    private static final SwitchConfig INSTANCE = new SwitchConfig();
    public volatile boolean globalSpdySslSwitchOpen = true;

    public static SwitchConfig getInstance() {
        return INSTANCE;
    }

    /** True: named hosts are called over HTTPS. */
    public boolean isGlobalSpdySslSwitchOpen() {
        return globalSpdySslSwitchOpen;
    }
}
