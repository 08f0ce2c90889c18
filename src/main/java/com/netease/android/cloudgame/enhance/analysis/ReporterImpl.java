package com.netease.android.cloudgame.enhance.analysis;

import com.google.gson.Gson;
import com.netease.android.cloudgame.network.SimpleHttp;

import java.util.HashMap;
import java.util.Map;

import app.cloud.game.core.log.Logger;
import app.net.CGService;
import app.plugin.util2.CommonUtils;

/**
 * Sends the client's analytics events: each one goes as a JSON POST to /api/v2/report
 * ({"event", "level", "data", "device_id", "ts"}); a failure is only logged.
 */
public class ReporterImpl {
    private static final String TAG = "Reporter";
    private static final Gson GSON = new Gson();

    public void report(String event, Map<String, ?> extra) {
        report(ReportLevel.NORMAL, event, extra);
    }

    public void report(ReportLevel level, String event, Map<String, ?> extra) {
        Map<String, Object> body = new HashMap<>();
        body.put("event", event);
        body.put("level", level.name().toLowerCase());
        body.put("data", extra == null ? new HashMap<>() : extra);
        send(body);
    }

    /** Reports a coded event (an error or quit code) with its details. */
    public void reportCode(int code, Map<String, ?> extra) {
        Map<String, Object> data = new HashMap<>();
        if (extra != null) data.putAll(extra);
        data.put("code", code);
        report(ReportLevel.IMPORTANT, "code", data);
    }

    /** Reports a batch of stream stats, a JSON array as text. */
    public void reportStats(String statsJson) {
        Map<String, Object> body = new HashMap<>();
        body.put("event", "stats");
        body.put("level", "normal");
        body.put("data", com.google.gson.JsonParser.parseString(statsJson));
        send(body);
    }

    private void send(Map<String, Object> body) {
        body.put("device_id", CommonUtils.getDeviceId());
        body.put("ts", System.currentTimeMillis());
        Logger.debug(TAG, body.get("event"));
        SimpleHttp.JsonRequest<SimpleHttp.Response> request =
                new SimpleHttp.JsonRequest<SimpleHttp.Response>(CGService.buildUrl("/api/v2/report")) {
                };
        request.body = GSON.toJson(body);
        request.failureCallback = (code, msg) -> Logger.warn(TAG, "report failed", code, msg);
        SimpleHttp.JsonRequest.send(request);
    }
}
