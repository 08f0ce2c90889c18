package rtc.client;

/**
 * Stream settings that the offer decides: the RS-FEC version the client speaks, whether the offer
 * asks for it, and whether SRTP is off.
 */
public final class RtcConfig {
    public boolean rsfecEnabled = false;
    public int rsfecVersion = 1;
    public String fieldTrials = "";
    public boolean disableEncryption = false;
}
