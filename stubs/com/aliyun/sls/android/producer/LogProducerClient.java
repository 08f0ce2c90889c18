/*
 * Stand-in for the SLS Android producer library: queues logs and posts them as JSON to
 * {endpoint}/logstores/{logstore}/track (project in header x-log-project, STS token in
 * x-acs-security-token). With persistence on, unsent logs are kept in the configured file and
 * sent by the next client that opens it.
 */
package com.aliyun.sls.android.producer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LogProducerClient {
    private final LogProducerConfig config;
    private final LogProducerCallback callback;
    private final List<Log> pending = new ArrayList<>();
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "sls-producer");
        thread.setDaemon(true);
        return thread;
    });

    public LogProducerClient(LogProducerConfig config, LogProducerCallback callback) throws LogProducerException {
        if (config == null) {
            throw new LogProducerException("config is null");
        }
        this.config = config;
        this.callback = callback;
        loadPersisted();
        config.client = this;
        flush();
    }

    public LogProducerResult addLog(Log log) {
        if (log == null) {
            return LogProducerResult.LOG_PRODUCER_INVALID;
        }
        synchronized (pending) {
            if (pending.size() >= config.persistentMaxLogCount) {
                return LogProducerResult.LOG_PRODUCER_DROP_ERROR;
            }
            pending.add(log);
            persist();
        }
        flush();
        return LogProducerResult.LOG_PRODUCER_OK;
    }

    void flush() {
        sender.submit(this::sendPending);
    }

    private void sendPending() {
        List<Log> batch;
        synchronized (pending) {
            if (pending.isEmpty()) {
                return;
            }
            batch = new ArrayList<>(pending.subList(0, Math.min(pending.size(), config.packetLogCount)));
        }
        // Kept until the endpoint, project and logstore are known.
        if (config.endpoint.isEmpty() || config.project.isEmpty() || config.logstore.isEmpty()) {
            return;
        }
        int code;
        String message = "";
        byte[] body = toJson(batch).toString().getBytes(StandardCharsets.UTF_8);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(config.endpoint + "/logstores/" + config.logstore + "/track").openConnection();
            connection.setConnectTimeout(config.connectTimeoutSec * 1000);
            connection.setReadTimeout(config.sendTimeoutSec * 1000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("x-log-project", config.project);
            connection.setRequestProperty("x-log-apiversion", "0.6.0");
            connection.setRequestProperty("x-acs-security-token", config.securityToken);
            connection.setRequestProperty("Authorization", "LOG " + config.accessKeyId + ":" + sign(body));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            code = connection.getResponseCode();
            message = connection.getResponseMessage();
            connection.disconnect();
        } catch (Exception e) {
            // After a network error the batch stays queued, but this stub schedules no retry. It
            // goes out again only on the next addLog, the next client built on a persisted file,
            // or a change to the endpoint, project, logstore or token. The real producer retries
            // on its own.
            report(LogProducerResult.LOG_PRODUCER_SEND_NETWORK_ERROR, e.toString(), body.length);
            return;
        }
        if (code / 100 == 2) {
            drop(batch);
            report(LogProducerResult.LOG_PRODUCER_OK, "", body.length);
            flush();
        } else if (code == 401 || code == 403) {
            if (config.dropUnauthorizedLog == 1) {
                drop(batch);
            }
            report(LogProducerResult.LOG_PRODUCER_SEND_UNAUTHORIZED, message, body.length);
        } else {
            report(LogProducerResult.LOG_PRODUCER_SEND_SERVER_ERROR, code + " " + message, body.length);
        }
    }

    private String sign(byte[] body) throws Exception {
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
        mac.init(new javax.crypto.spec.SecretKeySpec((config.accessKeySecret.isEmpty() ? "-" : config.accessKeySecret).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return java.util.Base64.getEncoder().encodeToString(mac.doFinal(body));
    }

    private void report(LogProducerResult result, String message, int bytes) {
        if (callback != null) {
            // The request id is always empty, and the compressed size always equals the raw size.
            // This stub sends uncompressed JSON and reads no request id from the answer, unlike
            // the real producer, which reports both.
            callback.onCall(result.ordinal(), "", message, bytes, bytes);
        }
    }

    private void drop(List<Log> batch) {
        synchronized (pending) {
            pending.removeAll(batch);
            persist();
        }
    }

    private JSONObject toJson(List<Log> logs) {
        try {
            JSONObject body = new JSONObject();
            body.put("__topic__", config.topic);
            body.put("__source__", "android");
            body.put("__tags__", new JSONObject(config.tags));
            body.put("__logs__", toLines(logs));
            return body;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray toLines(List<Log> logs) throws Exception {
        JSONArray lines = new JSONArray();
        for (Log log : logs) {
            JSONObject line = new JSONObject();
            for (Map.Entry<String, String> entry : log.getContent().entrySet()) {
                line.put(entry.getKey(), entry.getValue());
            }
            line.put("__time__", String.valueOf(log.getLogTime()));
            lines.put(line);
        }
        return lines;
    }

    private File persistentFile() {
        return config.persistent == 1 && config.persistentFilePath != null ? new File(config.persistentFilePath) : null;
    }

    // The file holds the unsent logs, rewritten on every change.
    private void persist() {
        File file = persistentFile();
        if (file == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(toLines(pending).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            report(LogProducerResult.LOG_PRODUCER_PERSISTENT_ERROR, e.toString(), 0);
        }
    }

    private void loadPersisted() {
        File file = persistentFile();
        if (file == null || !file.isFile()) {
            return;
        }
        try {
            JSONArray lines = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = lines.getJSONObject(i);
                Log log = new Log();
                for (java.util.Iterator<String> keys = line.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if ("__time__".equals(key)) {
                        log.setLogTime(Long.parseLong(line.getString(key)));
                    } else {
                        log.putContent(key, line.getString(key));
                    }
                }
                pending.add(log);
            }
        } catch (Exception e) {
            report(LogProducerResult.LOG_PRODUCER_PERSISTENT_ERROR, e.toString(), 0);
        }
    }
}
