package com.calbetra.agileplugin.dynamic.component;

/** Standard-launch proxy activity slot 1 of the main process. */
public class ProxyActivity1 extends DynamicProxyActivity {
}
