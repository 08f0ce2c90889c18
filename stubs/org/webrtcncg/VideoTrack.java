/*
 * Stand-in for the native WebRTC library org.webrtcncg (no native code runs on this JVM):
 * plain Java with only the members the app calls.
 */
package org.webrtcncg;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
    public final IdentityHashMap<VideoSink, Long> sinks = new IdentityHashMap<>();
    final List<VideoSink> nativeSinks = new ArrayList<>();

    public VideoTrack(String id) {
        super(0, id);
        nativeTrack = Natives.register(this);
    }

    public static long nativeWrapSink(VideoSink sink) {
        return Natives.register(sink);
    }

    public static void nativeAddSink(long track, long sink) {
        VideoTrack t = (VideoTrack) Natives.lookup(track);
        synchronized (t.nativeSinks) {
            t.nativeSinks.add((VideoSink) Natives.lookup(sink));
        }
    }

    public static void nativeRemoveSink(long track, long sink) {
        VideoTrack t = (VideoTrack) Natives.lookup(track);
        synchronized (t.nativeSinks) {
            t.nativeSinks.remove((VideoSink) Natives.lookup(sink));
        }
    }

    public static void nativeFreeSink(long sink) {
        Natives.free(sink);
    }

    /** Hands a frame to the sinks added; returns how many took it. */
    int deliver(VideoFrame frame) {
        List<VideoSink> copy;
        synchronized (nativeSinks) {
            copy = new ArrayList<>(nativeSinks);
        }
        if (!enabled) {
            return 0;
        }
        for (VideoSink sink : copy) {
            sink.onFrame(frame);
        }
        return copy.size();
    }
}
