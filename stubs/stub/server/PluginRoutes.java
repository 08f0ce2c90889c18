/*
 * Stand-in: the SDK's plugin hosts. The HTTP-DNS resolver (a fixed IP in the code) answers each
 * host it is asked with this machine's address; the plugin download host serves
 * /plugins/<file> from the files published here, else from the class path resource plugins/<file>.
 */
package stub.server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PluginRoutes {
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    private PluginRoutes() {
    }

    /** Serves bytes as /plugins/<file> from now on; null serves the class path file again. */
    public static void publish(String file, byte[] bytes) {
        if (bytes == null) {
            FILES.remove(file);
        } else {
            FILES.put(file, bytes);
        }
    }

    static void install() {
        ApiServer.route("GET", "/ACCOUNT_ID/resolve", call -> {
            List<Map<String, Object>> dns = new ArrayList<>();
            String hosts = call.query.get("host");
            if (hosts != null) {
                for (String host : hosts.split(",")) {
                    if (!host.isEmpty()) {
                        Map<String, Object> item = new LinkedHashMap<>();
                        item.put("host", host);
                        item.put("ips", Collections.singletonList("127.0.0.1"));
                        dns.add(item);
                    }
                }
            }
            return ApiServer.Reply.json(Collections.singletonMap("dns", dns));
        });
        ApiServer.route("GET", "/plugins/", call -> {
            String file = call.path.substring("/plugins/".length());
            byte[] bytes = FILES.get(file);
            if (bytes == null && !file.contains("..")) {
                bytes = resource("plugins/" + file);
            }
            return bytes == null ? ApiServer.Reply.status(404, "no plugin file " + file)
                    : ApiServer.Reply.bytes(bytes, "application/vnd.android.package-archive");
        });
    }

    private static byte[] resource(String name) throws Exception {
        try (InputStream in = PluginRoutes.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
