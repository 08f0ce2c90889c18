/*
 * Stand-in for the native WebRTC library org.webrtcncg (no native code runs on this JVM):
 * plain Java with only the members the app calls.
 */
package org.webrtcncg;

import java.util.ArrayList;

/** The observers of connection changes (the stand-in sees none). */
public class NetworkMonitor {
    public enum ConnectionType {
        CONNECTION_UNKNOWN, CONNECTION_ETHERNET, CONNECTION_WIFI, CONNECTION_4G, CONNECTION_3G, CONNECTION_2G, CONNECTION_NONE
    }

    public interface NetworkObserver {
        void onConnectionTypeChanged(ConnectionType connectionType);
    }

    private static final NetworkMonitor instance = new NetworkMonitor();
    public final ArrayList<NetworkObserver> networkObservers = new ArrayList<>();

    public static NetworkMonitor getInstance() {
        return instance;
    }
}
