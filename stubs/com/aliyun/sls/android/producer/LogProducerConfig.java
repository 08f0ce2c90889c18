/*
 * Stand-in for the SLS Android producer library: where and how a LogProducerClient sends.
 */
package com.aliyun.sls.android.producer;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class LogProducerConfig {
    final Context context;
    volatile String endpoint = "";
    volatile String project = "";
    volatile String logstore = "";
    volatile String accessKeyId = "";
    volatile String accessKeySecret = "";
    volatile String securityToken = "";
    String topic = "";
    final Map<String, String> tags = new LinkedHashMap<>();
    int packetLogCount = 1024;
    int persistent;
    String persistentFilePath;
    int persistentMaxLogCount = 65536;
    int connectTimeoutSec = 10;
    int sendTimeoutSec = 15;
    int dropUnauthorizedLog;
    /** The client built on this config, told when the credentials change. */
    LogProducerClient client;

    public LogProducerConfig(Context context) throws LogProducerException {
        if (context == null) {
            throw new LogProducerException("context is null");
        }
        this.context = context;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint == null ? "" : endpoint;
        credentialsChanged();
    }

    public void setProject(String project) {
        this.project = project == null ? "" : project;
        credentialsChanged();
    }

    public void setLogstore(String logstore) {
        this.logstore = logstore == null ? "" : logstore;
        credentialsChanged();
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId == null ? "" : accessKeyId;
    }

    public void setAccessKeySecret(String accessKeySecret) {
        this.accessKeySecret = accessKeySecret == null ? "" : accessKeySecret;
    }

    public void resetSecurityToken(String accessKeyId, String accessKeySecret, String securityToken) {
        setAccessKeyId(accessKeyId);
        setAccessKeySecret(accessKeySecret);
        this.securityToken = securityToken == null ? "" : securityToken;
        credentialsChanged();
    }

    private void credentialsChanged() {
        LogProducerClient c = client;
        if (c != null) {
            c.flush();
        }
    }

    public void setTopic(String topic) {
        this.topic = topic == null ? "" : topic;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    public void setPacketLogCount(int count) {
        this.packetLogCount = Math.max(1, count);
    }

    public void setPersistent(int persistent) {
        this.persistent = persistent;
    }

    public void setPersistentFilePath(String path) {
        this.persistentFilePath = path;
    }

    /**
     * Here this count caps the in-memory queue whether persistence is on or off. Once this many
     * logs are waiting, addLog returns LOG_PRODUCER_DROP_ERROR and the log is not kept.
     */
    public void setPersistentMaxLogCount(int count) {
        this.persistentMaxLogCount = count;
    }

    public void setConnectTimeoutSec(int seconds) {
        this.connectTimeoutSec = seconds;
    }

    public void setSendTimeoutSec(int seconds) {
        this.sendTimeoutSec = seconds;
    }

    public void setDropUnauthorizedLog(int drop) {
        this.dropUnauthorizedLog = drop;
    }

    // Tuning of the native library's buffers, threads, files and compression: nothing to tune in
    // this stand-in, which sends each batch at once over one thread.
    public void setPacketLogBytes(int bytes) {
    }

    public void setPacketTimeout(int millis) {
    }

    public void setMaxBufferLimit(int bytes) {
    }

    public void setSendThreadCount(int count) {
    }

    public void setPersistentForceFlush(int flush) {
    }

    public void setPersistentMaxFileCount(int count) {
    }

    public void setPersistentMaxFileSize(int bytes) {
    }

    public void setDestroyFlusherWaitSec(int seconds) {
    }

    public void setDestroySenderWaitSec(int seconds) {
    }

    public void setCompressType(int type) {
    }

    public void setNtpTimeOffset(int seconds) {
    }

    public void setMaxLogDelayTime(int seconds) {
    }

    public void setDropDelayLog(int drop) {
    }
}
