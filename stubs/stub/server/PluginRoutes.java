/*
 * Stand-in: the SDK's plugin hosts. The HTTP-DNS resolver (a fixed IP in the code) answers each
 * host it is asked with this machine's address; the plugin download host serves
 * /plugins/<name>.apk from the files published here, else the plugin stand-in (TestPluginApk) built
 * under the plugin's own package name (a name without dots becomes com.alibaba.cloudgame.<name>,
 * '-' read as '.'). The plugins named in the setting cloudgame.plugin.fail (comma-separated) answer 404.
 */
package stub.server;

import app.plugin.testplugin.TestPluginApk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PluginRoutes {
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> BUILT = new ConcurrentHashMap<>();

    private PluginRoutes() {
    }

    /** Serves bytes as /plugins/<file> from now on; null serves the built plugin again. */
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
            String name = file.replaceFirst("\\.apk$", "");
            byte[] bytes = FILES.get(file);
            if (bytes == null && file.endsWith(".apk") && !name.isEmpty()
                    && !Arrays.asList(System.getProperty("cloudgame.plugin.fail", "").split(",")).contains(name)) {
                bytes = BUILT.get(name);
                if (bytes == null) {
                    String packageName = name.contains(".") ? name : "com.alibaba.cloudgame." + name.replace('-', '.');
                    bytes = TestPluginApk.build(packageName, 3);
                    BUILT.put(name, bytes);
                    android.util.Log.i("PluginRoutes", "plugin " + name + " built as package " + packageName);
                }
            }
            return bytes == null ? ApiServer.Reply.status(404, "no plugin file " + file)
                    : ApiServer.Reply.bytes(bytes, "application/vnd.android.package-archive");
        });
    }
}
