package com.alibaba.cloudgame.service.protocol;

import java.util.Map;

/**
 * Extra params for reports: global ones and ones per chain (by action id).
 */
public interface CGReportExtraInfoProtocol {
    void addGlobalParam(String key, Object value);

    void addParam(String actionId, String key, Object value);

    void addParams(String actionId, Map<String, Object> map);

    void clearData();

    Map<String, Object> getGloabalParams();

    Map<String, Object> getReportExtraInfoMap(String actionId);

    String getReportExtraInfoStr(String actionId);
}
