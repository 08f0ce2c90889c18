/*
 * Stand-in for the native WebRTC library org.webrtcncg (no native code runs on this JVM):
 * plain Java with only the members the app calls.
 */
package org.webrtcncg;

public class AudioSource {
    public long nativeSource;

    public AudioSource(long nativeSource) {
        this.nativeSource = nativeSource;
    }

    public void dispose() {
        nativeSource = 0;
    }
}
