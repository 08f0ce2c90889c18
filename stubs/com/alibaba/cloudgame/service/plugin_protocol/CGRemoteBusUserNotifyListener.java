/*
 * Stand-in: the cloud-game SDK's remote-request contract (the SDK itself is not available here).
 */
package com.alibaba.cloudgame.service.plugin_protocol;

/** Asked by the cloud side for the user's consent (camera, saving a screenshot) or told a result. */
public interface CGRemoteBusUserNotifyListener {
    void onUserNotify(CGRemteBusNotifyType type, String msg, CGRemoteBusUserRespListener listener);
}
