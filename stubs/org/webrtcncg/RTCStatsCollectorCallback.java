/*
 * Stand-in for the native WebRTC library org.webrtcncg (no native code runs on this JVM):
 * plain Java with only the members the app calls.
 */
package org.webrtcncg;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
