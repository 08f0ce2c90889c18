/*
 * Stand-in for the native WebRTC library org.webrtcncg (no native code runs on this JVM):
 * plain Java with only the members the app calls.
 */
package org.webrtcncg;

import java.util.HashMap;
import java.util.Map;

public class AudioTrack extends MediaStreamTrack {
    static final Map<Long, Double> volumes = new HashMap<>();

    public AudioTrack(long nativeTrack, String id) {
        super(nativeTrack, id);
    }

    public static void nativeSetVolume(long track, double volume) {
        synchronized (volumes) {
            volumes.put(track, volume);
        }
    }
}
