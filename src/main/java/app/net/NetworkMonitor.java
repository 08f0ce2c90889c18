/*
 * Tracks whether the device's active network has internet access and tells registered listeners
 * when it changes. The first addListener call registers a single broadcast receiver on the CGApp
 * application context for connectivity broadcasts, and each broadcast runs onChanged. onChanged
 * compares the current connectivity with the stored flag, so listeners get onNetworkConnected or
 * onNetworkDisconnected only when it flips, and onNetworkChanged on every broadcast. The query
 * methods ask ConnectivityManager about the active network on each call and keep nothing cached.
 */
package app.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.netease.android.cloudgame.application.CGApp;

import java.util.ArrayList;
import java.util.List;

/** The state of the active network, and the listeners told of its changes. */
public final class NetworkMonitor {
    /**
     * The only instance, because the constructor is private.
     */
    public static final NetworkMonitor INSTANCE = new NetworkMonitor();

    /**
     * Guarded by locking on the list itself; onChanged notifies a snapshot, so a listener may add
     * or remove listeners inside its callback.
     */
    private final List<NetworkListener> listeners = new ArrayList<>();
    /**
     * Set once under the lock on this and never cleared, so the receiver is registered at most
     * once per process; removing every listener leaves it registered.
     */
    private boolean receiverOn;
    /**
     * Last connectivity seen, seeded by startWatching and compared in onChanged to detect a flip.
     */
    private boolean connected;

    private NetworkMonitor() {
    }

    public boolean isWifi() {
        // No ConnectivityManager or no capabilities makes isWifi, isMobile and isConnected all
        // return false.
        NetworkCapabilities caps = caps();
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    public boolean isMobile() {
        NetworkCapabilities caps = caps();
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    public boolean isConnected() {
        NetworkCapabilities caps = caps();
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public void addListener(NetworkListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) listeners.add(listener);
        }
        // Runs even when the listener was already present; after the first call it returns at
        // once.
        startWatching();
    }

    public void removeListener(NetworkListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /** Tells every listener of a change: connected/disconnected when that flipped, then changed. */
    @SuppressWarnings("deprecation")
    public void onChanged() {
        boolean now = isConnected();
        // Example: connected was true and the network drops, so now is false and flipped is true;
        // each listener then gets onNetworkDisconnected followed by onNetworkChanged.
        boolean flipped = now != connected;
        connected = now;
        List<NetworkListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        for (NetworkListener l : copy) {
            if (flipped) {
                if (now) l.onNetworkConnected();
                else l.onNetworkDisconnected();
            }
            l.onNetworkChanged();
        }
    }

    @SuppressWarnings("deprecation")
    private void startWatching() {
        synchronized (this) {
            if (receiverOn) return;
            receiverOn = true;
        }
        // Seeded before the receiver exists, so the first broadcast is compared against the state
        // at registration time.
        connected = isConnected();
        CGApp.getAppContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onChanged();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static NetworkCapabilities caps() {
        ConnectivityManager cm = (ConnectivityManager) CGApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
    }
}
