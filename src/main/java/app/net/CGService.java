package app.net;

import java.util.Locale;

/**
 * Builds the app API's URLs. The host is the setting "cloudgame.host" (this machine by default),
 * read on every call so a server started later is used.
 */
public final class CGService {
    /** The API server in use. */
    public static final class Server {
        public String getHost() {
            return host("http://127.0.0.1:18080");
        }
    }

    /** The setting "cloudgame.host" when it is set, else the given host. */
    public static String host(String fallback) {
        return System.getProperty("cloudgame.host", fallback);
    }

    public static final Server current = new Server();

    private CGService() {
    }

    /** The host followed by the path, with the args put into the path's %s/%d places. */
    public static String buildUrl(String path, Object... args) {
        String p = args == null || args.length == 0 ? path : String.format(Locale.US, path, args);
        return current.getHost() + p;
    }
}
