/*
 * Reports plugin monitoring data in two ways. reportAgilePluginInit reads the agileplugin.json
 * asset on a background task and sends its full text as an init-chain monitor event. The other two
 * methods build a payload tagged with a monitorType and pass it to whatever
 * CGPluginMonitorProtocol service is registered. The methods share no state, and each one logs or
 * prints its failures without throwing them to the caller.
 */
package com.alibaba.cloudgame;

import android.content.Context;
import android.content.res.AssetManager;

import com.alibaba.cloudgame.base.analytics.CGAnalyticsService;
import com.alibaba.cloudgame.base.utils.LogUtil;
import com.alibaba.cloudgame.service.CGTaskExecutorsService;
import com.alibaba.cloudgame.service.CloudGameService;
import com.alibaba.cloudgame.service.event.CGGameEventUtil;
import com.alibaba.cloudgame.service.protocol.CGPluginMonitorProtocol;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class AgilePluginReporter {

    /**
     * A null context returns before any task is submitted. Otherwise the asset read and the report
     * run on the shared task executor, so the caller never waits on I/O.
     */
    public static void reportAgilePluginInit(final Context context) {
        if (context == null) {
            return;
        }
        CGTaskExecutorsService.getInstance().submit(new Runnable() {
            public void run() {
                AssetManager assetManager = context.getApplicationContext().getAssets();
                InputStream ins = null;

                BufferedReader bfReader = null;
                StringBuilder stringBuilder = new StringBuilder();
                try {
                    ins = assetManager.open("agileplugin.json");
                    bfReader = new BufferedReader(new InputStreamReader(ins));
                    String line = null;
                    while ((line = bfReader.readLine()) != null) {
                        // A newline is appended after every line, so the reported text keeps its
                        // line breaks and ends with one. An empty asset reports an empty string.
                        stringBuilder.append(line).append("\n");
                    }
                    Map<String, Object> extraArgs = new HashMap<>();
                    extraArgs.put("action", "agileplugin");
                    // The whole file text goes as the fifth argument under the init chain type,
                    // and the extra args carry action=agileplugin so the event can be told apart
                    // from other init events.
                    CGGameEventUtil.reportMonitorEvent(CGAnalyticsService.CHAIN_TYPE_INIT, "init", "paas", null,
                            stringBuilder.toString(),
                            null,
                            null, extraArgs);
                } catch (IOException e) {
                    // If the asset is missing or unreadable, the error is only logged and no event
                    // is sent.
                    LogUtil.e("CGEventUtil", e.getMessage());
                } finally {
                    // Each close sits in its own try, so a failure closing the stream still lets
                    // the reader be closed.
                    if (ins != null) {
                        try {
                            ins.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (bfReader != null) {
                        try {
                            bfReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    public static void reportPluginMonitor(Object data) {
        try {

            CGPluginMonitorProtocol monitorProtocol = CloudGameService.getService(CGPluginMonitorProtocol.class);
            if (monitorProtocol == null) {
                return;
            }

            // Any exception here, including a failed cast when data does not convert to a JSON
            // object, is caught below, printed and dropped.
            JSONObject jsonObject = (JSONObject) JSON.toJSON(data);
            // Put after conversion, so it overwrites any monitorType key that data already
            // carried.
            jsonObject.put("monitorType", "CGPlugin");
            monitorProtocol.report(jsonObject);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //以monitor的方式上报cgplugin
    public static void reportPluginStart(String pluginName) {
        // The payload is a fresh map holding only these two keys. A null pluginName is sent as it
        // is.
        try {

            CGPluginMonitorProtocol monitorProtocol = CloudGameService.getService(CGPluginMonitorProtocol.class);
            if (monitorProtocol == null) {
                return;
            }

            Map<String, Object> data = new HashMap<>();
            data.put("monitorType", "CGPluginStart");
            data.put("mPluginName", pluginName);
            monitorProtocol.report(data);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
