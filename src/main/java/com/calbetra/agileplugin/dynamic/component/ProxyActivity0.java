package com.calbetra.agileplugin.dynamic.component;

/** Standard-launch proxy activity slot 0 of the main process. */
public class ProxyActivity0 extends DynamicProxyActivity {
}
