package rtc.client;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import rtc.client.stats.StreamStats;

/**
 * What a stream player does for the game screen: the render view, the offer/answer exchange, the
 * stats, mute, rotation and aspect ratio.
 */
public interface RtcCallbacks {
    View createView(@NonNull Activity activity, @NonNull ConstraintLayout cl);

    void disposeResources();

    void setRemoteOffer(String offer);

    void closePeerConnection();

    void release();

    void updateAudioFocus(boolean needAbandon);

    void acceptOffer(String offer, AnswerCallback callback);

    void updateAspectRatio();

    /** Frame stats of the stream; null when there is no stream yet. */
    void getFrameStats(FrameCallback callback);

    void getRtcStats(StatsCallback callback);

    void getStatsReport(StatsCallback callback);

    boolean setMicrophoneMute(boolean mute);

    void setRenderRotation(boolean portrait);

    void setAspectRatio(String ratio);

    void hangUp();

    interface AnswerCallback {
        void onAnswer(String answer);
    }

    interface ConnectionStateListener {
        void onStateChanged(String type, String state);
    }

    interface FrameCallback {
        void onResult(StreamStats stats);
    }

    interface StatsCallback {
        void onStats(String stats);
    }
}
