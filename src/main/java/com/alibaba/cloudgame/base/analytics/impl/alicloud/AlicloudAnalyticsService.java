/*
 * Sends analytics events through an AlicloudCommonAnalytics client that init builds from the
 * application context, the access key and the inherited app version and business id. commitEvent
 * forwards each event to that client, and before init it only logs an error.
 */
package com.alibaba.cloudgame.base.analytics.impl.alicloud;

import android.app.Application;
import android.content.Context;

import com.alibaba.cloudgame.base.analytics.CGAnalyticsService;
import com.alibaba.cloudgame.base.utils.LogUtil;
import com.alibaba.sdk.android.common.analytics.AlicloudCommonAnalytics;

import java.util.Map;

/**
 * 云游戏阿里云数据上报服务
 */
public class AlicloudAnalyticsService extends CGAnalyticsService {

    /**
     * Stays null until init has run its builder chain, so an event committed before init is
     * dropped after one error line.
     */
    public AlicloudCommonAnalytics analyticsClient;

    @Override
    public void commitEvent(String eventId, String eventVersion, Map<String, Object> eventDetail) {
        if (null != analyticsClient) {
            analyticsClient.commitEvent(eventId, eventVersion, eventDetail);
        } else {
            LogUtil.e("CGAnalyticsService", "AlicloudCommonAnalytics is null");
        }
    }

    /**
     * 初始化方法
     */
    @Override
    public void init(Context context, String accessKey, String bizId, String sdkVersion, String pluginVersion, InitListener listener) {
        // Runs before the builder, which reads the inherited mAppVersion and mBizId fields.
        super.init(context, accessKey, bizId, sdkVersion, pluginVersion, listener);
        // 创建端侧SDK实例
        analyticsClient =  new AlicloudCommonAnalytics.Builder()
                .context((Application) context.getApplicationContext())
                .appKey(accessKey)
                .cacheLimitCount(5)
                .setSendDiskCacheBackground(true)
                .appVersion(mAppVersion)
                .bizId(mBizId)
                .build();
        // Success is reported on the calling thread as soon as build returns. This method has no
        // path that calls onFailure.
        if (null != mOnInitListener) {
            mOnInitListener.onSuccess();
        }
    }
}
