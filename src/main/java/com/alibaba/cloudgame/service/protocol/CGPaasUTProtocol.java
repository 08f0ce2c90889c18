package com.alibaba.cloudgame.service.protocol;

import java.util.HashMap;
import java.util.Map;

public interface CGPaasUTProtocol {

    /**
     * custom event statistics
     * @param pageName    page name
     * @param buttonPressedId  click name
     * @param serviceName service name
     * @param companyId company name
     * @param args  params
     */
    void trackCustomEvent(String pageName, int buttonPressedId, String serviceName, String companyId, String
        stage, Map<String, Object> args);

    /**
     * statistic normal params for track
     * @return normal params for statistic
     */
    Map<String, String> getNormalArgs(int renderType);

    void trackCustomEvent(String pageName, String controlName, Map<String, Object> args);

    /*
    跟踪参数build工具类
     */
    class StatisticsBuild {
        /**
         * build() returns this public map itself, so calling addParamWith after build() changes
         * the map already handed out. A duplicate key keeps its last value, and HashMap accepts
         * null keys and values.
         */
        public Map<String, Object> mParamMap;

        public StatisticsBuild(){
            mParamMap = new HashMap<>();
        }

        public StatisticsBuild addParamWith(String key, Object value){
            mParamMap.put(key, value);

            return this;
        }

        public Map<String, Object> build(){
            return mParamMap;
        }
    }
}
