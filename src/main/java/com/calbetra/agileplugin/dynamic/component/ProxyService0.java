package com.calbetra.agileplugin.dynamic.component;

/** Proxy service slot 0 of the main process. */
public class ProxyService0 extends DynamicProxyService {
}
