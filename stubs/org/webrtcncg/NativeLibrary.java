/*
 * Stand-in for the native WebRTC library org.webrtcncg (no native code runs on this JVM):
 * plain Java with only the members the app calls.
 */
package org.webrtcncg;

public class NativeLibrary {
    public static final Object lock = new Object();
    public static boolean libraryLoaded;

    /** The stand-in is plain Java: there is no library to load, so loading succeeds. */
    public static class DefaultLoader implements NativeLibraryLoader {
        @Override
        public boolean load(String name) {
            Logging.log(Logging.Severity.LS_INFO, "NativeLibrary", "stand-in, nothing to load for " + name);
            return true;
        }
    }
}
