package rtc.client.callback;

import org.webrtcncg.VideoFrame;
import org.webrtcncg.VideoSink;

/** Where the remote video track's frames go. */
public abstract class RemoteVideoSink implements VideoSink {
    /** Debug sink: frames are counted and dropped. */
    public static final class DiscardingVideoSink extends RemoteVideoSink {
        public volatile long dropped;

        @Override
        public void onFrame(VideoFrame frame) {
            dropped++;
        }
    }

    /** Hands frames to the renderer once one is set; until then they are dropped. */
    public static final class RendererVideoSink extends RemoteVideoSink {
        public VideoSink renderer;

        @Override
        public synchronized void onFrame(VideoFrame frame) {
            if (renderer != null) {
                renderer.onFrame(frame);
            }
        }
    }
}
