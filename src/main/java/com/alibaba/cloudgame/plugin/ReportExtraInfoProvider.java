/*
 * Collects extra parameters for analytics reports in two scopes. Global ones are seeded from the
 * analytics service's normal arguments. Per-chain ones are grouped by the chain id the service
 * maps each action id to. Writers and readers both pass an action id, so they share data only when
 * the service returns the same chain id for both.
 */
package com.alibaba.cloudgame.plugin;

import android.text.TextUtils;

import androidx.collection.LruCache;

import com.alibaba.cloudgame.base.analytics.CGAnalyticsService;
import com.alibaba.cloudgame.service.protocol.CGReportExtraInfoProtocol;
import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

public class ReportExtraInfoProvider implements CGReportExtraInfoProtocol {
    public Map<String, Object> globalParams = new HashMap<>();
    /**
     * At most 20 chains are kept, and adding a 21st drops the least recently used chain's map.
     */
    public LruCache<String, Map<String, Object>> chainParams = new LruCache<>(20);

    public ReportExtraInfoProvider() {
        try {
            // If seeding fails, the error is printed and the global map stays empty, but
            // construction still completes.
            globalParams.putAll(CGAnalyticsService.getInstance().getGloabalNormalArgs());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addGlobalParam(String key, Object value) {
        // Empty keys and null values are dropped without notice.
        if (TextUtils.isEmpty(key) || value == null) {
            return;
        }
        globalParams.put(key, value);
    }

    @Override
    public void addParam(String actionId, String key, Object value) {
        String chainId = CGAnalyticsService.getInstance().getChainId(actionId);
        // Without a chain id the parameter is dropped. Otherwise null keys and values are stored,
        // since HashMap accepts them.
        if (TextUtils.isEmpty(chainId)) {
            return;
        }
        Map<String, Object> params = chainParams.get(chainId);
        if (params == null) {
            params = new HashMap<>();
        }
        params.put(key, value);
        // Putting the map back stores a newly created map and marks the chain as recently used.
        chainParams.put(chainId, params);
    }

    @Override
    public void addParams(String actionId, Map<String, Object> map) {
        String chainId = CGAnalyticsService.getInstance().getChainId(actionId);
        if (TextUtils.isEmpty(chainId) || map == null) {
            return;
        }
        Map<String, Object> params = chainParams.get(chainId);
        if (params == null) {
            params = new HashMap<>();
        }
        params.putAll(map);
        chainParams.put(chainId, params);
    }

    @Override
    public void clearData() {
        // Only the chain maps are dropped; global parameters remain.
        chainParams.evictAll();
    }

    @Override
    public Map<String, Object> getGloabalParams() {
        // This returns a copy, so callers cannot change globalParams through it.
        return new HashMap<>(globalParams);
    }

    @Override
    public Map<String, Object> getReportExtraInfoMap(String actionId) {
        String chainId = CGAnalyticsService.getInstance().getChainId(actionId);
        Map<String, Object> params = null;
        if (TextUtils.isEmpty(chainId)) {
            params = null;
        } else {
            params = chainParams.get(chainId);
        }
        // For an unknown chain, a fresh empty map is returned but not cached, so writes to it are
        // lost. A cached map is returned as is, so writes to it persist.
        if (params == null) {
            params = new HashMap<>();
        }
        return params;
    }

    @Override
    public String getReportExtraInfoStr(String actionId) {
        Map<String, Object> paramsMap = getReportExtraInfoMap(actionId);
        // An action with no stored parameters serializes to "{}".
        return JSON.toJSONString(paramsMap);
    }
}
