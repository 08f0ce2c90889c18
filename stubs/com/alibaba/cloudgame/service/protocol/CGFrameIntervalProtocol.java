/*
 * Stand-in: the cloud-game SDK's frame-capture contract (the SDK itself is not available here).
 */
package com.alibaba.cloudgame.service.protocol;

import android.graphics.Bitmap;

/** Gets a captured frame of the game view every frame interval. */
public interface CGFrameIntervalProtocol {
    void onFrameIntervalAvailable(Bitmap bitmap);
}
