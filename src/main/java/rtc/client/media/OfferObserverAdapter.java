/*
 * Turns one round of legacy StatsReport entries into a StreamStats for the FrameCallback. The
 * active candidate pair supplies the round-trip time, and the receiving video ssrc report fills
 * the frame fields. The callback gets null when the round held no such video report.
 */
package rtc.client.media;

import org.webrtcncg.StatsObserver;
import org.webrtcncg.StatsReport;

import rtc.client.RtcCallbacks;
import rtc.client.stats.StreamStats;

/** Turns a stats round into the frame stats of the received video. */
public final class OfferObserverAdapter implements StatsObserver {
    public final RtcCallbacks.FrameCallback callback;

    public OfferObserverAdapter(RtcCallbacks.FrameCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onComplete(StatsReport[] reports) {
        StreamStats stats = new StreamStats();
        long rtt = 0;
        // If several receiving video reports are present, the last one wins, because each
        // overwrites every frame field.
        for (StatsReport report : reports) {
            // Only the pair whose googActiveConnection is "true" sets rtt; with no active pair,
            // rtt stays 0.
            if ("googCandidatePair".equals(report.type) && "true".equals(value(report, "googActiveConnection"))) {
                rtt = number(report, "googRtt");
            } else if ("ssrc".equals(report.type) && report.id.endsWith("_recv") && "video".equals(value(report, "mediaType"))) {
                stats.valid = true;
                // The cast drops any fraction of the report's timestamp.
                stats.timeMs = (long) report.timestamp;
                stats.codec = value(report, "googCodecName");
                stats.decoder = value(report, "codecImplementationName");
                // Width and height are stored as strings, as StreamStats keeps them; a missing or
                // non-numeric value becomes "0".
                stats.width = String.valueOf(number(report, "googFrameWidthReceived"));
                stats.height = String.valueOf(number(report, "googFrameHeightReceived"));
                stats.fpsReceived = number(report, "googFrameRateReceived");
                stats.fpsDecoded = number(report, "googFrameRateDecoded");
                stats.fpsOutput = number(report, "googFrameRateOutput");
                stats.bytesReceived = number(report, "bytesReceived");
                stats.receivedPackets = number(report, "packetsReceived");
                stats.lostPackets = number(report, "packetsLost");
                stats.nackCount = number(report, "googNacksSent");
                stats.curDelay = number(report, "googCurrentDelayMs");
                stats.decodeMs = number(report, "googDecodeMs");
                stats.jitterMs = number(report, "googJitterBufferMs");
            }
        }
        // what the player waits for: the network round trip plus the frames' delay on this side
        stats.latency = rtt + stats.curDelay;
        // Latency is computed even when no video report was found, but it is then discarded
        // because null is passed. For example, rtt 20 and curDelay 35 give a latency of 55.
        callback.onResult(stats.valid ? stats : null);
    }

    /**
     * Searches the report's values in order and returns the first one whose name matches; a
     * missing name gives the empty string.
     */
    private static String value(StatsReport report, String name) {
        for (StatsReport.Value v : report.values) {
            if (v.name.equals(name)) {
                return v.value;
            }
        }
        return "";
    }

    /**
     * Any value that is not a whole long, such as "" or a fraction like "29.97", reads as 0.
     */
    private static long number(StatsReport report, String name) {
        try {
            return Long.parseLong(value(report, name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
