/*
 * Holds the credentials (token, access key id and secret, bizSig) and the log destination
 * (endpoint, project, store) that the log producer needs, with the two timestamps that decide
 * expiry. An instance is filled either by fastjson from a server response, using the @JSONField
 * names, or from saved preferences by the Context constructor. The preference keys read here are
 * the same ones SlsAnalyticsService writes in savePreferences and blanks in clearCache, so
 * renaming a key on one side breaks that round trip.
 */
package com.alibaba.cloudgame.base.analytics.impl.sls;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.cloudgame.base.utils.StorageTools;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 连接sls的相关配置
 */
public class CGSLSConfigObject implements Serializable {

    @JSONField(name = "token")
    public String token;

    @JSONField(name = "accessKeyId")
    public String accessKeyId;

    @JSONField(name = "accessKeySecret")
    public String accessKeySecret;

    @JSONField(name = "currentTime")
    public long currentTime;

    @JSONField(name = "expireTime")
    public long expireTime;

    @JSONField(name = "bizSig")
    public String bizSig;

    /**
     * 重要字段，日志的域名
     */
    @JSONField(name = "logEndpoint")
    public String logEndpoint;

    /**
     * 重要字段，日志的工程名字
     */
    @JSONField(name = "logProject")
    public String logProject;

    /**
     * 重要字段，日志的仓库名字
     */
    @JSONField(name = "logStore")
    public String logStore;

    /**
     * Used by JSON.parseObject(..., CGSLSConfigObject.class), which fills the public fields by
     * their JSON names.
     */
    public CGSLSConfigObject() {
    }

    /**
     * Any missing string entry is left as StorageTools returns it. Both times stay 0 when their
     * entry is empty, and a stored value that is not a decimal number makes Long.parseLong throw
     * out of the constructor.
     */
    public CGSLSConfigObject(Context context) {
        this.token = StorageTools.getPreference(context, "token");
        this.accessKeyId = StorageTools.getPreference(context, "access_id");
        this.accessKeySecret = StorageTools.getPreference(context, "access_key");
        this.logEndpoint = StorageTools.getPreference(context, "end_point");
        this.logProject = StorageTools.getPreference(context, "project");
        this.logStore = StorageTools.getPreference(context, "log_store");
        this.bizSig = StorageTools.getPreference(context, "biz_sig");
        String tempcurrentTime = StorageTools.getPreference(context, "currentTime");
        if (!TextUtils.isEmpty(tempcurrentTime)) {
            this.currentTime = Long.parseLong(tempcurrentTime);
        }
        String tempexpireTime = StorageTools.getPreference(context, "expireTime");
        if (!TextUtils.isEmpty(tempexpireTime)) {
            this.expireTime = Long.parseLong(tempexpireTime);
        }

    }

    /**
     * Compares the two stored timestamps with each other, not with the device clock. For example,
     * currentTime 100 and expireTime 90 gives true, equal values give false, and a fresh object
     * with both at 0 gives false.
     */
    public boolean isExpired() {
        if (currentTime > expireTime) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // 凭据只显示是否存在，不输出明文
        return "CGSLSConfigObject{" +
                "token='" + (TextUtils.isEmpty(token) ? "" : "***") + '\'' +
                ", accessKeyId='" + accessKeyId + '\'' +
                ", accessKeySecret='" + (TextUtils.isEmpty(accessKeySecret) ? "" : "***") + '\'' +
                ", currentTime=" + currentTime +
                ", expireTime=" + expireTime +
                ", bizSig='" + bizSig + '\'' +
                ", logEndpoint='" + logEndpoint + '\'' +
                ", logProject='" + logProject + '\'' +
                ", logStore='" + logStore + '\'' +
                '}';
    }
}
