/*
 * Answers questions about the active network from its NetworkCapabilities. Both checks give false
 * when there is no connectivity service or no capabilities. "Connected" means the network declares
 * internet capability, and "office" means it is not metered and does not use cellular transport.
 */
package app.cloud.game.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

public final class NetUtils {
    private NetUtils() {
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkCapabilities caps = capabilities(context);
        // Only declared internet capability is checked, not whether the connection was validated.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** A connected network that is not metered (Wi-Fi or wired at a fixed place, not cellular). */
    public static boolean isOfficeNetwork(Context context) {
        NetworkCapabilities caps = capabilities(context);
        // Unmetered Wi-Fi gives true; a metered Wi-Fi hotspot gives false; cellular gives false
        // even when unmetered.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                && !caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    private static NetworkCapabilities capabilities(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
    }
}
