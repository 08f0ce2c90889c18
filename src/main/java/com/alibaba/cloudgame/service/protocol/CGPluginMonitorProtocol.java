package com.alibaba.cloudgame.service.protocol;

import java.util.Map;

/**
 * The monitor channel that takes the plugin loader's reports.
 */
public interface CGPluginMonitorProtocol {
    void report(Map<String, Object> data);
}
