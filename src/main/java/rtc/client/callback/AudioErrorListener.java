/*
 * Writes the audio device module's recording errors to the WebRTC log at error severity, with the
 * message appended; nothing else reacts to them.
 */
package rtc.client.callback;

import org.webrtcncg.Logging;
import org.webrtcncg.audio.JavaAudioDeviceModule;

/** Logs the audio module's recording errors. */
public final class AudioErrorListener implements JavaAudioDeviceModule.AudioRecordErrorCallback {
    @Override
    public void onWebRtcAudioRecordError(String errorMessage) {
        Logging.log(Logging.Severity.LS_ERROR, "AudioErrorListener", "record error: " + errorMessage);
    }
}
