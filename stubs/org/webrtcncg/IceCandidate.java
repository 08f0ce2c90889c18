/*
 * Stand-in for the native WebRTC library org.webrtcncg (no native code runs on this JVM):
 * plain Java with only the members the app calls.
 */
package org.webrtcncg;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
