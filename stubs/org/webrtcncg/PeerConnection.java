/*
 * Stand-in for the native WebRTC library org.webrtcncg (no native code runs on this JVM):
 * plain Java with only the members the app calls. This peer connection refuses a description
 * that doesn't parse as SDP, answers the offer it is given (its media sections and codecs, with
 * its own ICE credentials and one loopback host candidate), stands in for the offered video
 * stream by delivering frames of the offer's size and rate to the sinks of the remote track, and
 * reports stats counted from the frames that passed.
 */
package org.webrtcncg;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);
    }

    public static class RTCConfiguration {
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
    }

    private static final SecureRandom random = new SecureRandom();

    public final PeerConnectionFactory factory;
    public final RTCConfiguration config;
    public final Observer observer;
    public SignalingState signalingState = SignalingState.STABLE;
    public String remoteDescription;
    public String localDescription;
    public final List<IceCandidate> remoteCandidates = new ArrayList<>();
    public final List<MediaStreamTrack> localTracks = new ArrayList<>();
    public int minBitrate;
    public int startBitrate;
    public int maxBitrate;
    private final String iceUfrag = token(4);
    private final String icePwd = token(24);
    private MediaStream remoteStream;
    private DatagramSocket socket;
    private ScheduledExecutorService media;

    // what the offer describes of its video, and what has passed through
    private String codec = "";
    private String ssrc = "";
    private int width = 1280;
    private int height = 720;
    private int fps = 30;
    private int kbps = 4000;
    private long framesReceived;
    private long framesDecoded;
    private long bytesReceived;
    private long packetsReceived;
    private long delayNsTotal;
    private long lastFrameNs;
    private long jitterNsTotal;
    private long lastStatsFrames;
    private long lastStatsDecoded;
    private long lastStatsNs;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.config = config == null ? new RTCConfiguration() : config;
        this.observer = observer;
    }

    private static String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString().substring(0, bytes);
    }

    private void setSignaling(SignalingState state) {
        signalingState = state;
        observer.onSignalingChange(state);
    }

    /**
     * Only stores the three limits, and nothing here reads them; in WebRTC, setBitrate applies
     * them to the sender's bandwidth estimate and returns whether that worked.
     */
    public void nativeSetBitrate(int min, int start, int max) {
        minBitrate = min;
        startBitrate = start;
        maxBitrate = max;
    }

    /**
     * The stream ids are ignored and the track is only listed, whereas WebRTC's addTrack creates
     * an RtpSender tied to those streams.
     */
    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        localTracks.add(track);
    }

    /**
     * Always accepted, even before a remote description exists; WebRTC refuses a candidate added
     * at that point.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (remoteCandidates) {
            remoteCandidates.add(candidate);
        }
        return true;
    }

    public void nativeSetRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (signalingState == SignalingState.CLOSED) {
            sdpObserver.onSetFailure("PeerConnection is closed");
            return;
        }
        // as the native parser: a description opens with "v=" and each line is "<letter>=<value>"
        String[] lines = sdp.description.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            if (i == 0 && !lines[0].startsWith("v=") || !lines[i].matches("[a-z]=.*")) {
                sdpObserver.onSetFailure("Failed to parse SessionDescription, line " + (i + 1) + ": \"" + lines[i] + "\"");
                return;
            }
        }
        remoteDescription = sdp.description;
        readVideoSection(sdp.description);
        // The description's type is never read, so a remote answer also leads to
        // HAVE_REMOTE_OFFER, where WebRTC would return to STABLE.
        setSignaling(SignalingState.HAVE_REMOTE_OFFER);
        remoteStream = new MediaStream("ARDAMS");
        if (sdp.description.contains("m=audio")) {
            remoteStream.audioTracks.add(new AudioTrack(Natives.register("remote audio"), "ARDAMSa0"));
        }
        if (sdp.description.contains("m=video")) {
            remoteStream.videoTracks.add(new VideoTrack("ARDAMSv0"));
        }
        observer.onAddStream(remoteStream);
        sdpObserver.onSetSuccess();
    }

    private void readVideoSection(String offer) {
        boolean video = false;
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                video = line.startsWith("m=video");
            } else if (video && line.startsWith("a=rtpmap:") && codec.isEmpty()) {
                int space = line.indexOf(' ');
                int slash = line.indexOf('/', space);
                codec = line.substring(space + 1, slash < 0 ? line.length() : slash);
            } else if (video && line.startsWith("a=framerate:")) {
                fps = Math.max(1, (int) Double.parseDouble(line.substring(12).trim()));
            } else if (video && line.startsWith("a=framesize:")) {
                String[] size = line.substring(line.indexOf(' ') + 1).trim().split("-");
                width = Integer.parseInt(size[0]);
                height = Integer.parseInt(size[1]);
            } else if (video && line.startsWith("b=AS:")) {
                kbps = Integer.parseInt(line.substring(5).trim());
            } else if (video && line.startsWith("a=ssrc:") && ssrc.isEmpty()) {
                ssrc = line.substring(7, line.indexOf(' '));
            }
        }
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
            return;
        }
        boolean localAudio = false;
        boolean localVideo = false;
        for (MediaStreamTrack track : localTracks) {
            localAudio |= track instanceof AudioTrack;
            localVideo |= track instanceof VideoTrack;
        }
        StringBuilder answer = new StringBuilder();
        boolean local = false;
        for (String line : remoteDescription.split("\r?\n")) {
            if (line.isEmpty() || line.startsWith("a=candidate") || line.startsWith("a=end-of-candidates")
                    || line.startsWith("a=ssrc") || line.startsWith("a=msid")) {
                continue;
            }
            if ((line.startsWith("a=fingerprint:") || line.startsWith("a=setup:")) && factory.options.disableEncryption) {
                continue;
            }
            if (line.startsWith("o=")) {
                line = "o=- " + Math.abs(random.nextLong()) + " 2 IN IP4 127.0.0.1";
            } else if (line.startsWith("m=")) {
                local = line.startsWith("m=audio") ? localAudio : line.startsWith("m=video") && localVideo;
            } else if (line.startsWith("c=")) {
                line = "c=IN IP4 0.0.0.0";
            } else if (line.startsWith("a=ice-ufrag:")) {
                line = "a=ice-ufrag:" + iceUfrag;
            } else if (line.startsWith("a=ice-pwd:")) {
                line = "a=ice-pwd:" + icePwd;
            } else if (line.startsWith("a=fingerprint:")) {
                // The fingerprint is random hex, not the hash of a certificate as in WebRTC, so it
                // could not match a DTLS handshake.
                line = "a=fingerprint:sha-256 " + token(64).toUpperCase().replaceAll("(..)(?!$)", "$1:");
            } else if (line.startsWith("a=setup:")) {
                line = "a=setup:active";
            } else if (line.equals("a=sendrecv") || line.equals("a=sendonly")) {
                line = local && line.equals("a=sendrecv") ? "a=sendrecv" : "a=recvonly";
            } else if (line.equals("a=recvonly")) {
                line = local ? "a=sendonly" : "a=inactive";
            }
            answer.append(line).append("\r\n");
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, answer.toString()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // The type is ignored and only an answer to a remote offer gets through; a local offer set
        // from STABLE, which WebRTC allows, fails here.
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            sdpObserver.onSetFailure("no remote offer to answer");
            return;
        }
        localDescription = sdp.description;
        setSignaling(SignalingState.STABLE);
        sdpObserver.onSetSuccess();
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        try {
            // This single loopback host candidate is all that is gathered; WebRTC gathers on each
            // network interface and through any STUN or TURN servers.
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            observer.onIceCandidate(new IceCandidate("0", 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + socket.getLocalPort() + " typ host generation 0"));
        } catch (Exception e) {
            Logging.e("PeerConnection", "no host candidate", e);
        }
        if (config.continualGatheringPolicy == ContinualGatheringPolicy.GATHER_ONCE) {
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        }
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        synchronized (remoteCandidates) {
            // No connectivity check runs: the state is CONNECTED if any remote candidate arrived
            // before this call, else FAILED at once, while WebRTC keeps checking candidates that
            // come later.
            if (remoteCandidates.isEmpty() || socket == null) {
                observer.onIceConnectionChange(IceConnectionState.FAILED);
                return;
            }
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        if (!remoteStream.videoTracks.isEmpty()) {
            VideoTrack track = remoteStream.videoTracks.get(0);
            media = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "stand-in media");
                t.setDaemon(true);
                return t;
            });
            lastStatsNs = System.nanoTime();
            media.scheduleAtFixedRate(() -> receiveFrame(track), 0, 1_000_000L / fps, TimeUnit.MICROSECONDS);
        }
    }

    private void receiveFrame(VideoTrack track) {
        long now = System.nanoTime();
        int bytes = kbps * 1000 / 8 / fps;
        int taken = track.deliver(new VideoFrame(width, height, now));
        long done = System.nanoTime();
        synchronized (this) {
            if (lastFrameNs != 0) {
                jitterNsTotal += Math.abs(now - lastFrameNs - 1_000_000_000L / fps);
            }
            lastFrameNs = now;
            framesReceived++;
            bytesReceived += bytes;
            packetsReceived += (bytes + 1199) / 1200;
            if (taken > 0) {
                framesDecoded++;
                delayNsTotal += done - now;
            }
        }
    }

    /** Legacy stats: the receiving video ssrc and the active candidate pair. */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        // The track argument is ignored, so the report covers the video receiver whatever is
        // passed, unlike WebRTC, which limits legacy stats to that track.
        List<StatsReport> reports = new ArrayList<>();
        double timestamp = System.currentTimeMillis();
        if (remoteStream != null && !remoteStream.videoTracks.isEmpty()) {
            Map<String, Object> v = videoStats();
            StatsReport.Value[] values = new StatsReport.Value[v.size()];
            int i = 0;
            for (Map.Entry<String, Object> e : v.entrySet()) {
                values[i++] = new StatsReport.Value(e.getKey(), String.valueOf(e.getValue()));
            }
            reports.add(new StatsReport("ssrc_" + ssrc + "_recv", "ssrc", timestamp, values));
        }
        if (media != null) {
            reports.add(new StatsReport("Conn-0-1-0", "googCandidatePair", timestamp, new StatsReport.Value[]{
                    new StatsReport.Value("googActiveConnection", "true"),
                    new StatsReport.Value("googRtt", "0")}));
        }
        statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        return true;
    }

    /** Standard stats: the same counters as one inbound-rtp entry. */
    public void getStats(RTCStatsCollectorCallback callback) {
        long timestampUs = System.currentTimeMillis() * 1000;
        Map<String, RTCStats> map = new HashMap<>();
        if (remoteStream != null && !remoteStream.videoTracks.isEmpty()) {
            map.put("RTCInboundRTPVideoStream_" + ssrc, new RTCStats(timestampUs, "inbound-rtp", "RTCInboundRTPVideoStream_" + ssrc, videoStats()));
        }
        callback.onStatsDelivered(new RTCStatsReport(timestampUs, map));
    }

    private synchronized Map<String, Object> videoStats() {
        long now = System.nanoTime();
        double seconds = Math.max(now - lastStatsNs, 1) / 1e9;
        Map<String, Object> v = new HashMap<>();
        v.put("mediaType", "video");
        v.put("googCodecName", codec);
        v.put("codecImplementationName", factory.decoderFactory == null ? "" : factory.decoderFactory.implementationName());
        v.put("googFrameWidthReceived", framesReceived > 0 ? width : 0);
        v.put("googFrameHeightReceived", framesReceived > 0 ? height : 0);
        v.put("googFrameRateReceived", Math.round((framesReceived - lastStatsFrames) / seconds));
        v.put("googFrameRateDecoded", Math.round((framesDecoded - lastStatsDecoded) / seconds));
        v.put("googFrameRateOutput", Math.round((framesDecoded - lastStatsDecoded) / seconds));
        v.put("bytesReceived", bytesReceived);
        v.put("packetsReceived", packetsReceived);
        // Loss and NACK counts are always 0 here rather than measured.
        v.put("packetsLost", 0);
        v.put("googNacksSent", 0);
        long decodeMs = framesDecoded == 0 ? 0 : delayNsTotal / framesDecoded / 1_000_000;
        long jitterMs = framesReceived < 2 ? 0 : jitterNsTotal / (framesReceived - 1) / 1_000_000;
        v.put("googDecodeMs", decodeMs);
        v.put("googJitterBufferMs", jitterMs);
        v.put("googCurrentDelayMs", decodeMs + jitterMs);
        lastStatsFrames = framesReceived;
        lastStatsDecoded = framesDecoded;
        lastStatsNs = now;
        return v;
    }

    public void nativeClose() {
        if (signalingState == SignalingState.CLOSED) {
            return;
        }
        if (media != null) {
            media.shutdownNow();
        }
        if (socket != null) {
            socket.close();
        }
        setSignaling(SignalingState.CLOSED);
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
    }

    /**
     * Only closes and clears the list; WebRTC's dispose also disposes the local streams and frees
     * the native connection.
     */
    public void dispose() {
        nativeClose();
        localTracks.clear();
    }
}
