/*
 * Stand-in for the native WebRTC library org.webrtcncg (no native code runs on this JVM):
 * plain Java with only the members the app calls.
 */
package org.webrtcncg;

public class MediaStreamTrack {
    public long nativeTrack;
    public final String id;
    public boolean enabled = true;

    public MediaStreamTrack(long nativeTrack, String id) {
        this.nativeTrack = nativeTrack;
        this.id = id;
    }

    public void checkMediaStreamTrackExists() {
        if (nativeTrack == 0) {
            throw new IllegalStateException("MediaStreamTrack has been disposed.");
        }
    }

    public boolean setEnabled(boolean enable) {
        checkMediaStreamTrackExists();
        enabled = enable;
        return true;
    }

    public void dispose() {
        checkMediaStreamTrackExists();
        nativeTrack = 0;
    }
}
