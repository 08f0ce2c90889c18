package com.alibaba.cloudgame.service.protocol;

/**
 * Receives the SDK's game events.
 */
public interface CGPaaSListener {
    void onGameEvent(String tag, String tab, String action, Object object, String recordId);
}
