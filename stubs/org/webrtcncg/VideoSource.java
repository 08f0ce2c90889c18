/*
 * Stand-in for the native WebRTC library org.webrtcncg (no native code runs on this JVM):
 * plain Java with only the members the app calls.
 */
package org.webrtcncg;

public class VideoSource {
    public final boolean isScreencast;
    public boolean disposed;

    public VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    public void dispose() {
        disposed = true;
    }
}
