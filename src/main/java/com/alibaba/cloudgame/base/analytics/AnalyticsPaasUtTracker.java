/*
 * Adapts CGPaasUTProtocol tracking calls onto the singleton CGAnalyticsService, which does the
 * actual commit. getNormalArgs turns the int chain type into a string, so 10 becomes "10" and
 * matches CGAnalyticsService.CHAIN_TYPE_GAMING.
 */
package com.alibaba.cloudgame.base.analytics;

import com.alibaba.cloudgame.service.protocol.CGPaasUTProtocol;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsPaasUtTracker implements CGPaasUTProtocol {

    /**
     * field and custom are ignored. handler becomes the event id and recordId the event version.
     */
    @Override
    public void trackCustomEvent(String field, int custom, String handler, String recordId,
                                 String device, Map<String, Object> args) {
        if (CGAnalyticsService.getInstance() == null) {
            return;
        }

        Map<String, Object> eventDetail = new HashMap<>();

        eventDetail.put("entity", device);
        eventDetail.put("args", args);

        CGAnalyticsService.getInstance().commitEvent(handler, recordId, eventDetail);
    }

    /**
     * args is committed directly as the event detail, without the entity/args wrapping used by the
     * six-argument form.
     */
    @Override
    public void trackCustomEvent(String handler, String recordId,
                                 Map<String, Object> args) {
        if (CGAnalyticsService.getInstance() == null) {
            return;
        }
        CGAnalyticsService.getInstance().commitEvent(handler, recordId, args);
    }

    @Override
    public Map<String, String> getNormalArgs(int chainType) {
        if (CGAnalyticsService.getInstance() == null) {
            // A fresh empty map is returned, so callers can still add keys to it.
            return new HashMap<>();
        }

        return CGAnalyticsService.getInstance().getNormalArgs(String.valueOf(chainType));
    }
}
