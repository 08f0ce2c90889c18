/*
 * Stand-in for the EMAS MTOP network library (com.alibaba.emas.mtop, not served here): per-instance state values.
 */
package com.alibaba.emas.mtop.xstate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class XState {
    private static final Map<String, String> VALUES = new ConcurrentHashMap<>();

    public static void setValue(String instanceId, String key, String value) {
        if (key != null && value != null) {
            VALUES.put(instanceId + "." + key, value);
        }
    }

    public static String getValue(String instanceId, String key) {
        return VALUES.get(instanceId + "." + key);
    }
}
