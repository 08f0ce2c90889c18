/*
 * Checks how RtcClient answers a server SDP offer and renders the stream, under Robolectric.
 * answer() hands OFFER to acceptOffer and runs the main looper until the callback returns the
 * answer. streamingClient gives the client a layout in the activity to put its render view in.
 * Tests adjust the shared PlayerController settings, then check the answer's text and
 * PlayerController.rtcConfig(). resetSettings restores the codecs "h264,hevc", turns debug off and
 * releases the controller after each test.
 */
package rtc.client;

import android.os.Looper;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.webrtcncg.PeerConnectionFactory;
import org.webrtcncg.SurfaceViewRenderer;

import app.fragment.host.FragmentHostActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RtcClientTest {
    /** A server offer without SAVP (encryption off), H264 and H265, the fec version on its last line. */
    public static final String OFFER = String.join("\r\n",
            "v=0", "o=- 77 2 IN IP4 127.0.0.1", "s=-", "t=0 0", "a=group:BUNDLE 0",
            "m=video 9 UDP/TLS/RTP/AVPF 96 100", "c=IN IP4 0.0.0.0", "b=AS:8000",
            "a=ice-ufrag:srv", "a=ice-pwd:serverpassword", "a=fingerprint:sha-256 AA:BB", "a=setup:actpass",
            "a=mid:0", "a=sendonly", "a=rtcp-mux",
            "a=rtpmap:96 H264/90000", "a=rtcp-fb:96 nack", "a=rtpmap:100 H265/90000", "a=rtcp-fb:100 nack",
            "a=framerate:60", "a=framesize:96 1920-1080", "a=ssrc:2002 cname:cg",
            "a=candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host generation 0",
            "a=fmtp:96 packetization-mode=1;support_rsfec_version=1") + "\r\n";

    /** Runs the main looper until the client has answered (at most 5 s). */
    public static String answer(RtcClient client, String offer) throws InterruptedException {
        String[] answer = new String[1];
        client.acceptOffer(offer, sdp -> answer[0] = sdp);
        // At most 250 × 20 ms = 5 s; the result is null if no answer came, which callers assert
        // against.
        for (int i = 0; i < 250 && answer[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer[0];
    }

    public static RtcClient streamingClient(FragmentHostActivity activity) {
        ConstraintLayout cl = new ConstraintLayout(activity);
        // The layout becomes the activity's content first, and createView then adds the client's
        // view to it.
        activity.setContentView(cl);
        RtcClient client = new RtcClient();
        client.createView(activity, cl);
        return client;
    }

    @After
    public void resetSettings() {
        // PlayerController settings outlive a test, so changed values are put back here.
        PlayerController.settings().videoCodecs = "h264,hevc";
        PlayerController.settings().debug = false;
        PlayerController.getInstance().release();
    }

    @Test
    public void offerInCompleteAnswerOut() throws Exception {
        // Only h264 is allowed, so the H265 lines of the offer must be dropped from the answer.
        PlayerController.settings().videoCodecs = "h264";
        FragmentHostActivity activity = Robolectric.buildActivity(FragmentHostActivity.class).setup().get();
        RtcClient client = streamingClient(activity);

        String answer = answer(client, OFFER);

        assertNotNull("no answer", answer);
        // The fec version in the offer's fmtp turns rsfec on in the config but is not echoed in
        // the answer.
        assertFalse(answer.contains("support_rsfec_version"));
        assertTrue(PlayerController.rtcConfig().rsfecEnabled);
        // no SAVP in the offer: encryption off, so no DTLS fingerprint in the answer
        assertTrue(PlayerController.rtcConfig().disableEncryption);
        assertFalse(answer.contains("a=fingerprint"));
        // only h264 decoded here: the H265 lines are dropped
        assertTrue(answer.contains("H264/90000"));
        assertFalse(answer.contains("H265"));
        assertFalse(answer.contains("a=rtcp-fb:100 nack"));
        // non-trickle: the local candidate is inlined before the ICE credentials
        assertTrue(answer.matches("(?s).*a=candidate:1 1 udp \\d+ 127\\.0\\.0\\.1 \\d+ typ host.*\na=ice-ufrag:.*"));
        // The offer is sendonly, so the answer receives only.
        assertTrue(answer.contains("a=recvonly"));
        // the stream's frames reach the render view
        SurfaceViewRenderer renderer = (SurfaceViewRenderer) client.renderView;
        // Waits at most 100 × 20 ms = 2 s of real time for a frame; 1920 matches the offer's
        // framesize 1920-1080.
        for (int i = 0; i < 100 && renderer.framesRendered == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(1920, renderer.frameWidth);
        client.release();
    }

    @Test
    public void newOfferAfterHangUpIsAnsweredAndTheOldFactoryDisposed() throws Exception {
        FragmentHostActivity activity = Robolectric.buildActivity(FragmentHostActivity.class).setup().get();
        RtcClient client = streamingClient(activity);
        assertNotNull("no answer", answer(client, OFFER));
        // The first factory is kept so its disposal can be checked after the second offer.
        PeerConnectionFactory first = client.peerConnectionFactory;
        client.hangUp();

        // the fec version on the last line, with no line break after it
        assertNotNull("no answer", answer(client, OFFER.trim()));
        assertTrue(PlayerController.rtcConfig().rsfecEnabled);
        // A nativeFactory of 0 shows that the old factory was disposed when the new offer was
        // answered.
        assertEquals(0L, first.nativeFactory);
        client.release();
    }
}
