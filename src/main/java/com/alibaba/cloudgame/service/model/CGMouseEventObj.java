/*
 * Serializable record of one mouse input whose public fields the caller assigns after
 * construction; only the timestamp is set here.
 */
package com.alibaba.cloudgame.service.model;

import android.os.SystemClock;

import java.io.Serializable;

/**
 * MouseEvent Object
 */
public class CGMouseEventObj implements Serializable {

    /**
     * Until assigned, these ints stay zero and source stays null, which toString prints as "null".
     */
    public int event, action, xValue, yValue;
    public String source;
    public long eventTimestamp;

    public CGMouseEventObj() {
        // Uptime milliseconds since boot, matching the other event objects' stamps.
        eventTimestamp = SystemClock.uptimeMillis();
    }

    @Override
    public String toString() {
        return "CGMouseEventObj{" +
            "event=" + event +
            ", action=" + action +
            ", xValue=" + xValue +
            ", yValue=" + yValue +
            ", source='" + source + '\'' +
            ", eventTimestamp=" + eventTimestamp +
            '}';
    }
}
