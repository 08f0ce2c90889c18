/*
 * Stand-in for the native WebRTC library org.webrtcncg (no native code runs on this JVM):
 * plain Java with only the members the app calls.
 */
package org.webrtcncg.audio;

public interface AudioDeviceModule {
    long getNativeAudioDeviceModule();

    void release();

    void setSpeakerMute(boolean mute);

    void setMicrophoneMute(boolean mute);

    void setRecording(boolean enable);
}
