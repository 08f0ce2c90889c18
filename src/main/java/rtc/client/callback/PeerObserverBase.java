/*
 * Gives each observer event shown an empty body, so a subclass overrides only the events it
 * handles. Because the class is concrete, it can also be passed as-is wherever an observer that
 * does nothing is needed.
 */
package rtc.client.callback;

import org.webrtcncg.IceCandidate;
import org.webrtcncg.MediaStream;
import org.webrtcncg.PeerConnection;

/** A peer connection observer that ignores every event; subclasses take the ones they need. */
public class PeerObserverBase implements PeerConnection.Observer {
    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
    }

    @Override
    public void onAddStream(MediaStream stream) {
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
    }
}
