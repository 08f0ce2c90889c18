package com.calbetra.agileplugin.dynamic.component;

/** Standard-launch proxy activity slot 1, in the dynamic process p0. */
public class ProxyActivity3 extends DynamicProxyActivity {
}
