/*
 * Stand-in for the EMAS sender library (com.alibaba.sdk.android.emas, not served here): keeps
 * events in memory and posts them as JSON to {host}/upload once cacheLimitCount are waiting, one
 * second after the first one, or on flush(). A host without scheme gets https:// (http:// with
 * openHttp). With an app secret, the body is signed (HMAC-SHA1, header x-sign).
 */
package com.alibaba.sdk.android.emas;

import android.app.Application;

import com.alibaba.sdk.android.tbrest.sign.Signer;
import com.alibaba.sdk.android.tbrest.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class EmasSender {
    private final Builder builder;
    private volatile String userNick;
    private final List<JSONObject> cached = new ArrayList<>();
    private boolean flushScheduled;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "emas-sender");
        thread.setDaemon(true);
        return thread;
    });

    private EmasSender(Builder builder) {
        this.builder = builder;
        this.userNick = builder.userNick;
    }

    public void send(long timestamp, String page, int eventId, String arg1, String arg2, String arg3, Map<String, String> args) {
        JSONObject event = new JSONObject();
        try {
            event.put("timestamp", timestamp);
            event.put("page", page);
            event.put("eventId", eventId);
            event.put("arg1", arg1);
            event.put("arg2", arg2);
            event.put("arg3", arg3);
            event.put("args", args == null ? new JSONObject() : new JSONObject(args));
            event.put("userNick", userNick);
        } catch (Exception e) {
            LogUtil.e("EmasSender event: " + e);
            return;
        }
        synchronized (cached) {
            cached.add(event);
            if (!builder.cache || cached.size() >= builder.cacheLimitCount) {
                executor.execute(this::upload);
            } else if (!flushScheduled) {
                flushScheduled = true;
                executor.schedule(this::upload, 1, TimeUnit.SECONDS);
            }
        }
    }

    public void flush() {
        executor.execute(this::upload);
    }

    public void setUserNick(String userNick) {
        this.userNick = userNick;
    }

    private void upload() {
        List<JSONObject> events;
        synchronized (cached) {
            flushScheduled = false;
            if (cached.isEmpty()) {
                return;
            }
            events = new ArrayList<>(cached);
            cached.clear();
        }
        try {
            JSONObject body = new JSONObject();
            body.put("appKey", builder.appKey);
            body.put("appId", builder.appId);
            body.put("appVersion", builder.appVersion);
            body.put("channel", builder.channel);
            body.put("businessKey", builder.businessKey);
            body.put("events", new JSONArray(events));
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            String host = builder.host == null ? "" : builder.host;
            String base = host.startsWith("http://") || host.startsWith("https://") ? host : (builder.openHttp ? "http://" : "https://") + host;
            HttpURLConnection connection = (HttpURLConnection) new URL(base + "/upload").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json");
            if (builder.appSecret != null) {
                String sign = new Signer(builder.appKey, builder.appSecret, true).sign(body.toString());
                connection.setRequestProperty("x-sign", sign);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code / 100 != 2) {
                LogUtil.e("EmasSender upload answered " + code);
            }
        } catch (Exception e) {
            LogUtil.e("EmasSender upload failed: " + e);
        }
    }

    public static class Builder {
        Application context;
        String appKey;
        String appId;
        String appVersion;
        String appSecret;
        String host;
        boolean openHttp;
        String channel;
        String businessKey;
        String userNick;
        boolean cache = true;
        int cacheLimitCount = 20;
        /**
         * Both disk-cache settings are stored but never read, and so is the context. This stub
         * keeps events only in memory, so anything not yet uploaded is lost when the process ends.
         * The real sender can keep events in a disk cache.
         */
        boolean sendDiskCacheBackground;
        int maxSendDiskCacheQueueCount;

        public Builder context(Application context) {
            this.context = context;
            return this;
        }

        public Builder appKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder appVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder appSecret(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder openHttp(boolean openHttp) {
            this.openHttp = openHttp;
            return this;
        }

        public Builder channel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder businessKey(String businessKey) {
            this.businessKey = businessKey;
            return this;
        }

        public Builder userNick(String userNick) {
            this.userNick = userNick;
            return this;
        }

        public Builder cache(boolean cache) {
            this.cache = cache;
            return this;
        }

        public Builder cacheLimitCount(int cacheLimitCount) {
            this.cacheLimitCount = Math.max(1, cacheLimitCount);
            return this;
        }

        public Builder setSendDiskCacheBackground(boolean background) {
            this.sendDiskCacheBackground = background;
            return this;
        }

        public Builder setMaxSendDiskCacheQueueCount(int count) {
            this.maxSendDiskCacheQueueCount = count;
            return this;
        }

        public EmasSender build() {
            return new EmasSender(this);
        }
    }
}
