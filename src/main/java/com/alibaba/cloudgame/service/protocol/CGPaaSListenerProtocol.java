package com.alibaba.cloudgame.service.protocol;

import java.util.List;

/**
 * Fans the SDK's game events out to the registered CGPaaSListeners.
 */
public interface CGPaaSListenerProtocol {
    boolean addListener(CGPaaSListener paaSListener);

    boolean removeListener(CGPaaSListener paaSListener);

    List<CGPaaSListener> getListeners();

    void onListener(String tag, String recordId, String tab, String action, Object object);

    void clearData();
}
