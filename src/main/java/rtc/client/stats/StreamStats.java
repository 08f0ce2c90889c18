package rtc.client.stats;

/** Frame stats of the received video at one moment (timeMs, wall clock). */
public final class StreamStats {
    public boolean valid = false;
    public long timeMs;
    public String codec = "";
    public String decoder = "";
    public String width = "0";
    public String height = "0";
    public long fpsReceived;
    public long fpsDecoded;
    public long fpsOutput;
    public long bytesReceived;
    public long receivedPackets;
    public long lostPackets;
    public long nackCount;
    public long curDelay;
    public long decodeMs;
    public long jitterMs;
    public long latency;
    /** Percent, set from the deltas between two snapshots. */
    public long packetLoss;
    /** Mbit/s, set from the deltas between two snapshots. */
    public double bitrate;

    /** A frame dimension rounded up to the 16-pixel blocks decoders work in; 0 if not a number. */
    public int align(String dimension) {
        try {
            return (Integer.parseInt(dimension) + 15) / 16 * 16;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
