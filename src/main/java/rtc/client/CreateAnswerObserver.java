/*
 * Observes both steps of the answer: its creation, and then its installation as the local
 * description. The same observer is passed to setLocalDescription, so onSetSuccess and
 * onSetFailure report the second step while the create callbacks report the first. Every failure
 * is only logged under the label.
 */
package rtc.client;

import org.webrtcncg.PeerConnection;
import org.webrtcncg.SdpObserver;
import org.webrtcncg.SessionDescription;

/**
 * The created answer becomes the local description; ICE gathering then completes it (see
 * RtcClient.PeerObserver).
 */
public final class CreateAnswerObserver implements SdpObserver {
    public final RtcClient client;
    public final String label;

    public CreateAnswerObserver(RtcClient client, String label) {
        this.client = client;
        this.label = label;
    }

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
        // The answer text is kept on the client at creation time, before the set has been queued
        // or run.
        client.localSdp = sdp.description;
        // The set runs on the shared signaling executor and reads peerConnection there; if the
        // connection is null by then, the answer is dropped without being set.
        RtcClient.signalingExecutor.execute(() -> {
            PeerConnection pc = client.peerConnection;
            if (pc != null) {
                pc.setLocalDescription(this, sdp);
            }
        });
    }

    @Override
    public void onSetSuccess() {
        PlayerController.settings().log("RTCClient", label + " local description set");
    }

    @Override
    public void onCreateFailure(String error) {
        PlayerController.settings().log("RTCClient", label + " create failure " + error);
    }

    @Override
    public void onSetFailure(String error) {
        PlayerController.settings().log("RTCClient", label + " set failure " + error);
    }
}
