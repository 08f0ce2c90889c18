/*
 * Builds analytics events as JSON and passes each to an EmasSender that is made once, in the
 * constructor, from the Builder's settings. A caller fills a Builder, calls build(), then calls
 * commitEvent with a uuid, an event name and optional data. Each commitEvent overload checks its
 * input, turns the event into an "arg2" JSON string through a buildArg2 overload, and hands that
 * string to reportEvent. reportEvent adds the biz id and SDK version as reserved fields and sends
 * the event under EVENT_ID. flush and setUserNick pass straight through to the same sender.
 */
package com.alibaba.sdk.android.common.analytics;

import android.app.Application;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.emas.EmasSender;

import java.util.HashMap;
import java.util.Map;

public class AlicloudCommonAnalytics {

    /**
     * Sent as the event id of every report and used as the prefix of the sender's business key.
     */
    public static final int EVENT_ID = 65505;
    public EmasSender mEmasSender;
    /**
     * Starts as "anomaly", so it is never empty; the constructor may add a suffix to it.
     */
    public String mBizId = "anomaly";

    private AlicloudCommonAnalytics(Builder builder) {

        // With bizId "game", mBizId becomes "anomaly_game"; an empty or null bizId leaves it as
        // "anomaly".
        if (!TextUtils.isEmpty(builder.bizId)) {
            mBizId = mBizId + "_" + builder.bizId;
        }

        // The appId is appKey + "@android". Because mBizId is never empty, the business key always
        // takes the "_" branch, for example "65505_anomaly_game".
        mEmasSender = new EmasSender.Builder()
                .context(builder.context)
                .appKey(builder.appKey)
                .appId(builder.appKey + "@android")
                .appVersion(builder.appVersion)
                .appSecret(builder.appSecret)
                .host(builder.host)
                .openHttp(builder.openHttp)
                .channel(builder.channel)
                .businessKey(EVENT_ID + (TextUtils.isEmpty(mBizId)?"":("_" + mBizId)))
                .userNick(builder.userNick)
                .cache(builder.cache)
                .cacheLimitCount(builder.cacheLimitCount)
                .setSendDiskCacheBackground(builder.sendDiskCacheBackground)
                .setMaxSendDiskCacheQueueCount(builder.maxSendDiskCacheQueueCount)
                .build();

    }

    /**
     * Wraps each value as {"value": ...}. Numbers and booleans stay raw; anything else goes
     * through JSON.toJSON and then String.valueOf, so a null value is stored as the text "null".
     * For example, key "cost" with value 12 gives {"cost":{"value":12}}. An empty or null key adds
     * nothing.
     */
    private void append(JSONObject container, String key, Object value) {
        if (TextUtils.isEmpty(key)) return;

        JSONObject item = new JSONObject();
        container.put(key, item);

        if (value instanceof Number || value instanceof Boolean) {
            item.put("value", value);
        } else {
            item.put("value", String.valueOf(JSON.toJSON(value)));

        }
    }

    /**
     * Passes a null key, so append skips it and the result is {"event":..., "bizData":{}}.
     */
    private String buildArg2(String event) {
        return buildArg2(event, null, null);
    }

    private String buildArg2(String event, String dataKey, Object data) {
        JSONObject arg2 = new JSONObject();
        arg2.put("event", event);

        JSONObject bizData = new JSONObject();
        arg2.put("bizData", bizData);

        // An empty dataKey leaves bizData as an empty object, even when data is not null.
        append(bizData, dataKey, data);

        return arg2.toJSONString();
    }

    private String buildArg2(String event, Map<String, Object> extData) {
        JSONObject arg2 = new JSONObject();
        arg2.put("event", event);

        JSONObject bizData = new JSONObject();
        arg2.put("bizData", bizData);

        // Each map entry becomes its own bizData member; entries with empty keys are dropped by
        // append.
        for (String key : extData.keySet()) {
            append(bizData, key, extData.get(key));
        }

        return arg2.toJSONString();
    }

    /**
     * The uuid is sent as the event code; the timestamp is taken at send time.
     */
    private void reportEvent(String code, String arg2) {
        Map<String ,String> reserved = new HashMap<>();
        reserved.put("_aliyun_biz_id", mBizId);
        reserved.put("_aliyun_anomaly_sdk_version", "1.3.0");

        mEmasSender.send(System.currentTimeMillis(), "", EVENT_ID, code, arg2, null, reserved);
    }


    /**
     * Returns false and sends nothing when uuid or event is empty or null; otherwise it sends with
     * empty bizData.
     */
    public boolean commitEvent(String uuid, String event) {
        if(TextUtils.isEmpty(uuid) || TextUtils.isEmpty(event)) return false;
        reportEvent(uuid, buildArg2(event));
        return true;
    }

    public boolean commitEvent(String uuid, String event, String dataKey, Object data) {
        if(TextUtils.isEmpty(uuid) || TextUtils.isEmpty(event)) return false;

        // With no key and no data, this uses the plain overload, which gives the same {} bizData.
        if(TextUtils.isEmpty(dataKey) && data == null) return commitEvent(uuid, event);

        reportEvent(uuid, buildArg2(event, dataKey, data));
        return true;
    }

    public boolean commitEvent(String uuid, String event, Map<String, Object> extData) {
        if(TextUtils.isEmpty(uuid) || TextUtils.isEmpty(event)) return false;

        // A null or empty map falls back to the plain overload instead of iterating.
        if(extData == null || extData.isEmpty()) return commitEvent(uuid, event);

        reportEvent(uuid, buildArg2(event, extData));
        return true;
    }

    public void flush() {
        mEmasSender.flush();
    }

    public void setUserNick(String nickName) {
        mEmasSender.setUserNick(nickName);
    }

    /**
     * Holds public settings with defaults, and each setter returns this so calls can be chained.
     * The constructor copies these values into the EmasSender, so changing the Builder after
     * build() has no effect on that instance.
     */
    public static class Builder {
        // 设置app key
        public String appKey;
        // 设置app secret
        public String appSecret;
        // 设置app version
        public String appVersion;
        // 设置channel
        public String channel;
        //设置业务标识
        public String bizId;
        // 设置user nick
        public String userNick;
        //是否使用http，默认false
        public boolean openHttp = false;
        // 设置域名 (the "cloudgame.host" setting, when set, takes its place)
        public String host = app.net.CGService.host("adash-emas.cn-hangzhou.aliyuncs.com");
        //application
        public Application context;

        //是否开启缓存，默认true
        public boolean cache = true;

        //缓存控制的条数，默认20
        public int cacheLimitCount = 20;
        //是否在后台发送磁盘缓存，默认false
        public boolean sendDiskCacheBackground = false;

        //磁盘缓存发送队列的最大数量，默认0
        public int maxSendDiskCacheQueueCount = 0;

        public Builder context(Application context) {
            this.context = context;
            return this;
        }

        public Builder appKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder appSecret(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        public Builder appVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder channel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder bizId(String bizId) {
            this.bizId = bizId;
            return this;
        }

        public Builder userNick(String userNick) {
            this.userNick = userNick;
            return this;
        }

        public Builder openHttp(boolean openHttp) {
            this.openHttp = openHttp;
            return this;
        }

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder cache(boolean cache) {
            this.cache = cache;
            return this;
        }

        public Builder cacheLimitCount(int cacheLimitCount) {
            this.cacheLimitCount = cacheLimitCount;
            return this;
        }

        public Builder setSendDiskCacheBackground(boolean sendDiskCacheBackground) {
            this.sendDiskCacheBackground = sendDiskCacheBackground;
            return this;
        }

        public Builder setMaxSendDiskCacheQueueCount(int maxSendDiskCacheQueueCount) {
            this.maxSendDiskCacheQueueCount = maxSendDiskCacheQueueCount;
            return this;
        }

        public AlicloudCommonAnalytics build() {
            return new AlicloudCommonAnalytics(this);
        }
    }

}
