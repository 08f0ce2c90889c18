package com.netease.android.cloud.push.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Push: user configs changed on the server (name to new value).
 */
public class ResponseUserConfigUpdate extends PushMessage {
    public Map<String, Object> changed_config;

    public Map<String, Object> getChangedConfig() {
        return changed_config == null ? new HashMap<>() : changed_config;
    }
}
