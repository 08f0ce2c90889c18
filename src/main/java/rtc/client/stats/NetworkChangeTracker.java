/*
 * Keeps the latest connection type and a count of changes, both volatile so they can be read from
 * other threads, and logs each report.
 */
package rtc.client.stats;

import org.webrtcncg.NetworkMonitor;

import app.cloud.game.core.log.Logger;

/** Follows the connection type during a stream and counts its changes. */
public final class NetworkChangeTracker {
    public volatile NetworkMonitor.ConnectionType connectionType;
    public volatile int changes;

    public void onChanged(NetworkMonitor.ConnectionType type) {
        // The first report only sets the type; later reports count only when the type differs. For
        // example, the sequence WIFI, WIFI, 4G counts one change.
        if (connectionType != null && connectionType != type) {
            changes++;
        }
        connectionType = type;
        Logger.info("NetworkChangeTracker", "connection " + type + ", changes " + changes);
    }
}
