package com.alibaba.cloudgame.service.event;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.cloudgame.base.analytics.CGAnalyticsService;
import com.alibaba.cloudgame.base.utils.LogUtil;
import com.alibaba.cloudgame.service.CloudGameService;
import com.alibaba.cloudgame.service.protocol.CGPaasUTProtocol;
import com.alibaba.cloudgame.service.protocol.CGReportExtraInfoProtocol;
import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's game events: global report info, monitor events through the registered
 * CGPaasUTProtocol tracker, and the game-event broadcast to the host app.
 */
public class CGGameEventUtil {
    public static final String TAG = "CGGameEventUtil";
    public static final String ACTION_GAME_EVENT = "com.alibaba.cloudgame.ACTION_GAME_EVENT";

    private static final Map<String, Object> GLOBAL_INFO = new ConcurrentHashMap<>();

    /** Kept for every later report; also handed to the registered extra-info provider. */
    public static void putCGGlobalInfo(String key, Object value) {
        if (TextUtils.isEmpty(key) || value == null) {
            return;
        }
        GLOBAL_INFO.put(key, value);
        CGReportExtraInfoProtocol extraInfo = CloudGameService.getService(CGReportExtraInfoProtocol.class);
        if (extraInfo != null) {
            extraInfo.addGlobalParam(key, value);
        }
    }

    /** The global info plus the extra params of the chain of actionId. */
    public static Map<String, Object> getReportExtraInfo(String actionId) {
        Map<String, Object> info = new HashMap<>(GLOBAL_INFO);
        CGReportExtraInfoProtocol extraInfo = CloudGameService.getService(CGReportExtraInfoProtocol.class);
        if (extraInfo != null) {
            info.putAll(extraInfo.getGloabalParams());
            info.putAll(extraInfo.getReportExtraInfoMap(actionId));
        }
        return info;
    }

    /** Reports the network access last recorded under "monitor_access", before a change replaces it. */
    public static void submitNetworkAccessAction() {
        Object access = GLOBAL_INFO.get("monitor_access");
        if (access != null) {
            reportMonitorEvent(CGAnalyticsService.CHAIN_TYPE_INIT, "event", "networkAccess", null, access, null, null, null);
        }
    }

    /**
     * Commits one event to page "alicgPaaS" and the given phase, with the entity and an args map of
     * api, code, msg, data (as JSON text), the extra args, the report extra info and the normal
     * args of the chain.
     */
    public static void reportMonitorEvent(String chainType, String phase, String entity, String api, Object data,
                                          String code, String msg, Map<String, Object> extraArgs) {
        CGPaasUTProtocol tracker = CloudGameService.getService(CGPaasUTProtocol.class);
        if (tracker == null) {
            LogUtil.e(TAG, "no tracker registered, event dropped: " + entity);
            return;
        }
        Map<String, Object> args = new HashMap<>();
        putIfPresent(args, "api", api);
        putIfPresent(args, "code", code);
        putIfPresent(args, "msg", msg);
        if (data != null) {
            args.put("data", data instanceof String ? data : JSON.toJSONString(data));
        }
        if (extraArgs != null) {
            args.putAll(extraArgs);
        }
        args.putAll(getReportExtraInfo(chainType));
        int chain = 0;
        try {
            chain = Integer.parseInt(chainType);
        } catch (NumberFormatException e) {
            LogUtil.e(TAG, "chainType " + chainType);
        }
        args.putAll(tracker.getNormalArgs(chain));
        tracker.trackCustomEvent(null, 0, "alicgPaaS", phase, entity, args);
    }

    private static void putIfPresent(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    /**
     * Broadcasts the event to the host app's own receivers (action ACTION_GAME_EVENT) and reports
     * it as a "broadCast" event.
     */
    public static void sendACGGameEventBroadcast(Context context, int type, String code, String msg, String chainType) {
        if (context != null) {
            Intent intent = new Intent(ACTION_GAME_EVENT);
            intent.setPackage(context.getPackageName());
            intent.putExtra("type", type);
            intent.putExtra("code", code);
            intent.putExtra("msg", msg);
            intent.putExtra("chainType", chainType);
            context.sendBroadcast(intent);
        }
        reportMonitorEvent(chainType, "event", "broadCast", String.valueOf(type), null, code, msg, null);
    }
}
