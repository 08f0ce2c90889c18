package com.calbetra.agileplugin.dynamic.component;

/** Proxy service slot 0 of the dynamic process p0. */
public class ProxyService1 extends DynamicProxyService {
}
