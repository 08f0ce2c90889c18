/*
 * Stand-in: the cloud-game SDK's log contract (the SDK itself is not available here).
 */
package com.alibaba.cloudgame.service.protocol;

/** Where the SDK writes its logs, by level, once the app registers it in CloudGameService. */
public interface CGTlogProtocol {
    void logd(String module, String msg, String extraInfo);

    void logi(String module, String msg, String extraInfo);

    void logv(String module, String msg, String extraInfo);

    void logw(String module, String msg, String extraInfo);

    void loge(String module, String msg, String extraInfo);
}
