/*
 * Stand-in: the plugin update host (upgrade.example) and the update APK downloads. Answers the
 * update query from the plugin name ("code") and version ("version") it is asked: the newest
 * published version above it, with its download URL, MD5 and size, or no upgrade. The setting
 * -Dcloudgame.update=PLUGIN:VERSION[,PLUGIN:VERSION...] publishes the plugin stand-in (TestPluginApk)
 * at those versions, under each plugin's own package name, from the start.
 */
package stub.server;

import app.plugin.testplugin.TestPluginApk;

import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class UpdateRoutes {
    /** plugin name -> version -> APK bytes */
    private static final Map<String, TreeMap<Long, byte[]>> APKS = new ConcurrentHashMap<>();

    private UpdateRoutes() {
    }

    /** Offers apk as version of plugin from now on. */
    public static void publish(String plugin, long version, byte[] apk) {
        TreeMap<Long, byte[]> versions = APKS.computeIfAbsent(plugin, k -> new TreeMap<>());
        synchronized (versions) {
            versions.put(version, apk);
        }
    }

    public static void clear() {
        APKS.clear();
    }

    static void install() {
        for (String entry : System.getProperty("cloudgame.update", "").split(",")) {
            int colon = entry.indexOf(':');
            if (colon > 0) {
                String plugin = entry.substring(0, colon);
                int version = Integer.parseInt(entry.substring(colon + 1));
                try {
                    publish(plugin, version, TestPluginApk.build(PluginRoutes.packageOf(plugin), version));
                } catch (Exception e) {
                    throw new IllegalStateException("can't build the update " + entry, e);
                }
            }
        }
        ApiServer.route("POST", "/update/resource", call -> {
            Map<String, String> params = new LinkedHashMap<>(call.query);
            params.putAll(form(call.body));
            String plugin = params.get("code");
            long current;
            try {
                current = Long.parseLong(params.get("version"));
            } catch (Exception e) {
                return ApiServer.Reply.json(result(false, "bad version: " + params.get("version"), 400));
            }
            TreeMap<Long, byte[]> versions = plugin == null ? null : APKS.get(plugin);
            if (versions == null) {
                return ApiServer.Reply.json(result(false, "unknown plugin: " + plugin, 404));
            }
            Map<String, Object> reply = result(true, null, 200);
            synchronized (versions) {
                Map.Entry<Long, byte[]> newest = versions.lastEntry();
                if (newest.getKey() > current) {
                    Map<String, Object> upgrade = new LinkedHashMap<>();
                    upgrade.put("upgradeType", 0);
                    upgrade.put("version", newest.getKey());
                    upgrade.put("downloadMd5", md5(newest.getValue()));
                    upgrade.put("downloadUrl", System.getProperty("cloudgame.host") + "/update/apk/" + plugin + "/" + newest.getKey());
                    upgrade.put("size", newest.getValue().length);
                    upgrade.put("releaseNote", plugin + " " + newest.getKey());
                    upgrade.put("extend", "{\"forceUpdate\":false}");
                    reply.put("upgrade", upgrade);
                }
            }
            return ApiServer.Reply.json(reply);
        });
        ApiServer.route("GET", "/update/apk/", call -> {
            String[] parts = call.path.substring("/update/apk/".length()).split("/");
            TreeMap<Long, byte[]> versions = parts.length == 2 ? APKS.get(parts[0]) : null;
            byte[] apk = null;
            if (versions != null) {
                synchronized (versions) {
                    apk = versions.get(Long.parseLong(parts[1]));
                }
            }
            return apk == null ? ApiServer.Reply.status(404, "no apk " + call.path)
                    : ApiServer.Reply.bytes(apk, "application/vnd.android.package-archive");
        });
    }

    private static Map<String, Object> result(boolean success, String error, int code) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", success);
        if (!success) {
            reply.put("error", error);
            reply.put("code", code);
        }
        return reply;
    }

    /** A form body (a=1&b=2), values URL-decoded when they decode. */
    static Map<String, String> form(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        if (body == null || body.isEmpty()) {
            return params;
        }
        for (String kv : body.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                params.put(decode(kv.substring(0, eq)), decode(kv.substring(eq + 1)));
            }
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String md5(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
