/*
 * Stand-in for the native WebRTC library org.webrtcncg (no native code runs on this JVM):
 * plain Java with only the members the app calls.
 */
package org.webrtcncg;

/** The stand-in names the decoder in its stats by its factory. */
public interface VideoDecoderFactory {
    default String implementationName() {
        return getClass().getSimpleName().replace("VideoDecoderFactory", "");
    }
}
