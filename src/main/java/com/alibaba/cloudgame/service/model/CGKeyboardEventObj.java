/*
 * Serializable record of one keyboard input: key code, action and toggle state set by the caller,
 * plus a construction-time uptime stamp.
 */
package com.alibaba.cloudgame.service.model;

import android.os.SystemClock;

import java.io.Serializable;

public class CGKeyboardEventObj implements Serializable {

    public int keyCode;
    public int action;
    public int toggleState;
    public long eventTimestamp;

    public CGKeyboardEventObj() {
        // The stamp records when this object was created, in milliseconds since boot, not
        // wall-clock time.
        eventTimestamp = SystemClock.uptimeMillis();
    }

    @Override
    public String toString() {
        return "CGKeyboardEventObj{" +
            "keyCode=" + keyCode +
            ", action=" + action +
            ", toggleState=" + toggleState +
            ", eventTimestamp=" + eventTimestamp +
            '}';
    }
}
