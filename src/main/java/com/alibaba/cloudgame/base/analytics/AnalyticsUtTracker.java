package com.alibaba.cloudgame.base.analytics;

import com.alibaba.cloudgame.service.protocol.CGUTProtocol;

import java.util.HashMap;
import java.util.Map;

/**
 * 打点上报
 */
public class AnalyticsUtTracker implements CGUTProtocol {

    /**
     * Wraps device and params under "entity" and "args". handler becomes the event id and
     * recordId the event version. field and custom are not used.
     */
    @Override
    public void trackCustomEvent(String field, int custom, String handler, String recordId,
                                 String device, Map<String, String> params) {
        Map<String, Object> eventDetail = new HashMap<>();

        eventDetail.put("entity", device);
        eventDetail.put("args", params);

        if (CGAnalyticsService.getInstance() != null) {
            CGAnalyticsService.getInstance().commitEvent(handler, recordId, eventDetail);
        }
    }

    /**
     * Exposure, click and plain custom events are accepted and dropped.
     */
    @Override
    public void trackExposure(String page, String controlName, HashMap<String, String> properties) {

    }

    @Override
    public void trackClick(String page, String controlName, HashMap<String, String> properties) {

    }

    @Override
    public void utCustomEvent(Map<String, String> data) {

    }

}
