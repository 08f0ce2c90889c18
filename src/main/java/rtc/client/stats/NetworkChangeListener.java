package rtc.client.stats;

import org.webrtcncg.NetworkMonitor;

/**
 * Registers a tracker with the network monitor; two listeners of the same tracker are equal, so a
 * new one removes the one added before.
 */
public final class NetworkChangeListener implements NetworkMonitor.NetworkObserver {
    public final NetworkChangeTracker tracker;

    /** The second argument is unused (always null). */
    public NetworkChangeListener(NetworkChangeTracker tracker, Object unused) {
        this.tracker = tracker;
    }

    @Override
    public void onConnectionTypeChanged(NetworkMonitor.ConnectionType connectionType) {
        tracker.onChanged(connectionType);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NetworkChangeListener && ((NetworkChangeListener) o).tracker == tracker;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(tracker);
    }
}
