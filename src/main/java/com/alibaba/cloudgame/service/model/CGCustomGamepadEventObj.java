/*
 * Serializable record of one custom gamepad input, with public fields that callers fill in after
 * construction and a timestamp taken when the object is built.
 */
package com.alibaba.cloudgame.service.model;

import android.os.SystemClock;

import java.io.Serializable;

public class CGCustomGamepadEventObj implements Serializable {

    public int playerIndex;

    public int event;
    public int action;

    public int xValue;
    public int yValue;

    public String source;
    public long eventTimestamp;

    public CGCustomGamepadEventObj() {
        // SystemClock.uptimeMillis counts milliseconds since boot, excluding deep sleep, so it can
        // only be compared with other uptime readings.
        eventTimestamp = SystemClock.uptimeMillis();
    }

    @Override
    public String toString() {
        return "CGCustomGamepadEventObj{" +
            "playerIndex=" + playerIndex +
            ", event=" + event +
            ", action=" + action +
            ", xValue=" + xValue +
            ", yValue=" + yValue +
            ", source='" + source + '\'' +
            ", eventTimestamp=" + eventTimestamp +
            '}';
    }
}
