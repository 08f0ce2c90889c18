/*
 * Stand-in for the native WebRTC library org.webrtcncg (no native code runs on this JVM):
 * plain Java with only the members the app calls.
 */
package org.webrtcncg.audio;

public interface AudioDeviceModule {
    long getNativeAudioDeviceModule();

    void release();

    /** setSpeakerMute */
    void a(boolean mute);

    /** setMicrophoneMute */
    void b(boolean mute);

    /** recording on or off */
    void d(boolean enable);
}
