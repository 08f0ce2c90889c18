package com.alibaba.cloudgame.service.protocol;

/**
 * The SDK's plugin loader as seen by the rest of the SDK.
 */
public interface CGPluginManagerProtocol {
    boolean isPluginSuccessByIsv(int serviceKey);
}
