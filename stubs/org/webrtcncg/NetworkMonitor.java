/*
 * Stand-in for the native WebRTC library org.webrtcncg (no native code runs on this JVM):
 * plain Java with only the members the app calls.
 */
package org.webrtcncg;

import java.util.ArrayList;
import java.util.List;

/** The stand-in is told connection changes through updateCurrentConnectionType. */
public class NetworkMonitor {
    public enum ConnectionType {
        CONNECTION_UNKNOWN, CONNECTION_ETHERNET, CONNECTION_WIFI, CONNECTION_4G, CONNECTION_3G, CONNECTION_2G, CONNECTION_NONE
    }

    public interface NetworkObserver {
        void onConnectionTypeChanged(ConnectionType connectionType);
    }

    private static final NetworkMonitor instance = new NetworkMonitor();
    public final ArrayList<NetworkObserver> networkObservers = new ArrayList<>();
    public volatile ConnectionType currentConnectionType = ConnectionType.CONNECTION_UNKNOWN;

    public static NetworkMonitor getInstance() {
        return instance;
    }

    public void updateCurrentConnectionType(ConnectionType type) {
        currentConnectionType = type;
        List<NetworkObserver> copy;
        synchronized (networkObservers) {
            copy = new ArrayList<>(networkObservers);
        }
        for (NetworkObserver observer : copy) {
            observer.onConnectionTypeChanged(type);
        }
    }
}
