/*
 * Playout start and stop callbacks from the audio device module each write one info line to the
 * WebRTC log under the same tag; no state is kept.
 */
package rtc.client.callback;

import org.webrtcncg.Logging;
import org.webrtcncg.audio.JavaAudioDeviceModule;

/** Logs when the stream's sound starts and stops playing. */
public final class AudioStateListener implements JavaAudioDeviceModule.AudioTrackStateCallback {
    @Override
    public void onWebRtcAudioTrackStart() {
        Logging.log(Logging.Severity.LS_INFO, "AudioStateListener", "playout start");
    }

    @Override
    public void onWebRtcAudioTrackStop() {
        Logging.log(Logging.Severity.LS_INFO, "AudioStateListener", "playout stop");
    }
}
