/*
 * Holds the system AudioManager and a focus listener that only logs each focus change.
 * AudioManager matches an abandon against the listener that requested focus, so the same
 * focusChangeListener instance has to be used for both.
 */
package rtc.client.media;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import org.webrtcncg.Logging;

/** The stream's audio focus: RtcClient requests it; abandonFocus gives it back. */
public final class AudioFocusHandler {
    public final AudioManager audioManager;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final AudioManager.OnAudioFocusChangeListener focusChangeListener =
            change -> Logging.log(Logging.Severity.LS_INFO, "AudioFocusHandler", "focus change " + change);

    public AudioFocusHandler(Application application) {
        audioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Does nothing when getSystemService returned no AudioManager; otherwise it gives up the focus
     * held under focusChangeListener.
     */
    public void abandonFocus() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(focusChangeListener);
        }
    }
}
