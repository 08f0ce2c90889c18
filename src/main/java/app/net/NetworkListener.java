package app.net;

/** Told by NetworkMonitor when the active network changes. */
public interface NetworkListener {
    void onNetworkChanged();

    default void onNetworkConnected() {
    }

    default void onNetworkDisconnected() {
    }
}
