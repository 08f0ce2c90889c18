/*
 * Observes the setting of the server's offer as the remote description, so the creation callbacks
 * do not apply and onCreateSuccess stays empty.
 */
package rtc.client;

import org.webrtcncg.SdpObserver;
import org.webrtcncg.SessionDescription;

/** Once the server's offer is set, the answer is created on the signaling executor. */
public final class SetRemoteSdpObserver implements SdpObserver {
    public final RtcClient client;
    public final String label;

    public SetRemoteSdpObserver(RtcClient client, String label) {
        this.client = client;
        this.label = label;
    }

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
    }

    @Override
    public void onSetSuccess() {
        // The answer may only be created after a successful set; queuing createAnswer on the
        // shared signaling executor keeps it in order with the other peer-connection steps.
        PlayerController.settings().log("RTCClient", label + " success");
        RtcClient.signalingExecutor.execute(client::createAnswer);
    }

    @Override
    public void onCreateFailure(String error) {
        PlayerController.settings().log("RTCClient", label + " create failure " + error);
    }

    /**
     * Failures are only logged, so no answer follows a failed set.
     */
    @Override
    public void onSetFailure(String error) {
        PlayerController.settings().log("RTCClient", label + " set failure " + error);
    }
}
