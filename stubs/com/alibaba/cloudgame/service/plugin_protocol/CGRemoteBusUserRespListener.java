/*
 * Stand-in: the cloud-game SDK's remote-request answer (the SDK itself is not available here).
 */
package com.alibaba.cloudgame.service.plugin_protocol;

/** The user's answer to a remote request. */
public interface CGRemoteBusUserRespListener {
    void onUserGranted();

    void onUserRefused();
}
