package rtc.client;

import com.netease.android.cloudgame.rtc.utils.CGRenderType;

import java.util.Arrays;

import app.cloud.game.core.log.Logger;
import app.gaming.runtime.BenchmarkTask;

/**
 * Holds the player's settings, the stream config of the current offer and the benchmark task of
 * the running stream.
 */
public final class PlayerController {
    private static final PlayerController instance = new PlayerController();

    public final Settings settings = new Settings();
    public RtcConfig rtcConfig = new RtcConfig();
    public BenchmarkTask benchmarkTask;

    public static PlayerController getInstance() {
        return instance;
    }

    public static Settings settings() {
        return instance.settings;
    }

    public static RtcConfig rtcConfig() {
        return instance.rtcConfig;
    }

    public static void setBenchmarkTask(BenchmarkTask task) {
        instance.benchmarkTask = task;
    }

    /** Ends a stream: what its offer set is dropped. */
    public void release() {
        rtcConfig = new RtcConfig();
    }

    public static final class Settings {
        public CGRenderType renderType = CGRenderType.DEFAULT_RENDER;
        public boolean debug = false;
        /** In debug, frames may go to a sink that drops them instead of the render view. */
        public boolean debugSink = false;
        public boolean softwareDecoder = false;
        public int minBitrate = 1000;
        public int startBitrate = 4000;
        public int maxBitrate = 8000;
        /** The video codecs the device decodes, e.g. "h264,hevc". */
        public String videoCodecs = "h264,hevc";

        public boolean isDebugSink() {
            return debug && debugSink;
        }

        public void log(Object... messages) {
            if (messages.length > 0) {
                Logger.debug(messages[0], Arrays.copyOfRange(messages, 1, messages.length));
            }
        }
    }
}
