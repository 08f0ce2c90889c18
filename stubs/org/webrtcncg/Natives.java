/*
 * Stand-in for the native WebRTC library org.webrtcncg (no native code runs on this JVM):
 * plain Java with only the members the app calls.
 */
package org.webrtcncg;

import java.util.HashMap;
import java.util.Map;

/** The stand-in's "native" handles: a long per Java object, as the real library hands out. */
final class Natives {
    private static final Map<Long, Object> handles = new HashMap<>();
    private static long next = 1;

    static synchronized long register(Object o) {
        long handle = next++;
        handles.put(handle, o);
        return handle;
    }

    static synchronized Object lookup(long handle) {
        return handles.get(handle);
    }

    static synchronized void free(long handle) {
        handles.remove(handle);
    }
}
