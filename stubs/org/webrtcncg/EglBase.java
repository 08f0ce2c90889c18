/*
 * Stand-in for the native WebRTC library org.webrtcncg (no native code runs on this JVM):
 * plain Java with only the members the app calls.
 */
package org.webrtcncg;

public class EglBase {
    public interface Context {
    }

    public final Context context = new Context() {
    };
    public boolean released;

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
        released = true;
    }
}
