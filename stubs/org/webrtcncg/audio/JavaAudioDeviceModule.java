/*
 * Stand-in for the native WebRTC library org.webrtcncg (no native code runs on this JVM):
 * plain Java with only the members the app calls.
 */
package org.webrtcncg.audio;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/** Keeps the playout/record switches and reports their changes to the callbacks set. */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordError(String errorMessage);
    }

    public interface AudioTrackStateCallback {
        void onWebRtcAudioTrackStart();

        void onWebRtcAudioTrackStop();
    }

    public static class Builder {
        public final Context context;
        public int e;
        public AudioTrackStateCallback audioTrackStateCallback;
        public AudioRecordErrorCallback audioRecordErrorCallback;
        public boolean i = true;
        public boolean j = true;
        public boolean k;
        public boolean l;

        public Builder(Context context) {
            this.context = context;
        }

        public AudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(this);
        }
    }

    public final Builder settings;
    public volatile boolean speakerMute = true;
    public volatile boolean microphoneMute;
    public volatile boolean recording;
    public volatile boolean released;

    JavaAudioDeviceModule(Builder builder) {
        settings = builder;
    }

    @Override
    public long getNativeAudioDeviceModule() {
        // An identity hash, not a native module pointer as the library returns.
        return System.identityHashCode(this);
    }

    @Override
    public void release() {
        released = true;
    }

    @Override
    public void setSpeakerMute(boolean mute) {
        boolean changed = speakerMute != mute;
        speakerMute = mute;
        // Fires the track start/stop callbacks on mute changes, while the library fires them when
        // playout starts or stops.
        if (changed && settings.audioTrackStateCallback != null) {
            if (mute) {
                settings.audioTrackStateCallback.onWebRtcAudioTrackStop();
            } else {
                settings.audioTrackStateCallback.onWebRtcAudioTrackStart();
            }
        }
    }

    @Override
    public void setMicrophoneMute(boolean mute) {
        microphoneMute = mute;
    }

    @Override
    public void setRecording(boolean enable) {
        if (enable && settings.context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (settings.audioRecordErrorCallback != null) {
                settings.audioRecordErrorCallback.onWebRtcAudioRecordError("RECORD_AUDIO permission missing");
            }
            return;
        }
        recording = enable;
    }
}
