/*
 * Stand-in: the cloud-game SDK's game-core contract (the SDK itself is not available here).
 */
package com.alibaba.cloudgame.service.protocol;

/** The SDK's game core, registered in CloudGameService at init. */
public interface CGGameCoreProtocol {
    /** Captures a frame of the game view every intervalMs and hands it to CGFrameIntervalProtocol. */
    void setFrameInterval(long intervalMs);
}
