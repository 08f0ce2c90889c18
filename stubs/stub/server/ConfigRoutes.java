/*
 * Stand-in: the app API's config and report endpoints (the real ones are on the app's server).
 * GET /api/v2/config answers every group, GET /api/v2/config/GROUP one group (key given: only
 * that key), from VALUES (empty unless a run puts values in, or the setting
 * -Dcloudgame.config=GROUP.KEY=VALUE[;GROUP.KEY=VALUE...] gives them at start); POST /api/v2/report keeps the
 * report in REPORTS and answers {}.
 */
package stub.server;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ConfigRoutes {
    /** group -> key -> value. */
    public static final Map<String, Map<String, Object>> VALUES = new ConcurrentHashMap<>();
    /** The bodies of the reports received. */
    public static final List<String> REPORTS = new CopyOnWriteArrayList<>();

    private ConfigRoutes() {
    }

    static void install() {
        for (String entry : System.getProperty("cloudgame.config", "").split(";")) {
            int dot = entry.indexOf('.');
            int eq = entry.indexOf('=');
            if (dot > 0 && eq > dot) {
                VALUES.computeIfAbsent(entry.substring(0, dot), g -> new ConcurrentHashMap<>())
                        .put(entry.substring(dot + 1, eq), entry.substring(eq + 1));
            }
        }
        ApiServer.route("GET", "/api/v2/config", call -> ApiServer.Reply.json(VALUES));
        ApiServer.route("GET", "/api/v2/config/", call -> {
            String group = call.path.substring("/api/v2/config/".length());
            Map<String, Object> values = VALUES.getOrDefault(group, Collections.emptyMap());
            String key = call.query.get("key");
            if (key != null) {
                return ApiServer.Reply.json(values.containsKey(key)
                        ? Collections.singletonMap(key, values.get(key)) : Collections.emptyMap());
            }
            return ApiServer.Reply.json(values);
        });
        ApiServer.route("POST", "/api/v2/report", call -> {
            REPORTS.add(call.body);
            return ApiServer.Reply.json(Collections.emptyMap());
        });
    }
}
