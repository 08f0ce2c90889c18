package com.alibaba.cloudgame.service.protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * trackClick and trackExposure require a HashMap, while trackCustomEvent and utCustomEvent accept
 * any Map.
 */
public interface CGUTProtocol {
    /**
     * expose click trigger
     */
    void trackClick(String pageName, String controlName, HashMap<String, String> params);

    /**
     * expose view trigger
     */
    void trackExposure(String pageName, String controlName, HashMap<String, String> params);

    /**
     * custom event statistics
     * @param pageName    page name
     * @param buttonPressedId  click name
     * @param serviceType service type
     * @param serverId server id
     * @param issueId   issue id
     * @param params    params
     */
    void trackCustomEvent(String pageName, int buttonPressedId, String serviceType, String serverId, String issueId
        , Map<String, String> params);


    /**
     * custom event statistics
     * @param params params
     */
    void utCustomEvent(Map<String, String> params);

    /*
    跟踪参数build工具类
     */
    class StatisticsBuild {
        /**
         * build() returns this same map, not a copy, so reusing a builder after build() alters the
         * earlier result. A duplicate key keeps its last value, and null keys and values are
         * allowed.
         */
        public Map<String, String> mParamMap;

        public StatisticsBuild(){
            mParamMap = new HashMap<String, String>();
        }

        public StatisticsBuild addParamWith(String key, String value){
            mParamMap.put(key, value);

            return this;
        }

        public Map<String, String> build(){
            return mParamMap;
        }
    }
}
