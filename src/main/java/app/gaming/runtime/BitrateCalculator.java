package app.gaming.runtime;

import com.netease.android.cloudgame.gaming.core.IRtcReporter;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The download bitrate beside the stream: the change of a reporter's download_progress (bytes)
 * since the previous call, in Mbit/s to two decimals; 0 on the first call or without progress.
 */
public final class BitrateCalculator {
    private static final Map<IRtcReporter, long[]> last = new WeakHashMap<>();

    private BitrateCalculator() {
    }

    public static synchronized double calculate(IRtcReporter reporter) {
        long bytes = reporter.getLongProp(IRtcReporter.RtcProp.download_progress);
        long now = System.currentTimeMillis();
        long[] before = last.put(reporter, new long[]{bytes, now});
        if (before == null || now <= before[1] || bytes <= before[0]) {
            return 0;
        }
        return (bytes - before[0]) * 8 * 100 * 1000 / (now - before[1]) / 1024 / 1024 / 100.0;
    }
}
