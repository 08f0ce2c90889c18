package com.calbetra.agileplugin.dynamic.component;

/** Standard-launch proxy activity slot 0, in the dynamic process p0. */
public class ProxyActivity2 extends DynamicProxyActivity {
}
