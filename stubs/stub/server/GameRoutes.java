/*
 * Stand-in: the app API's game endpoints (the real game server is an outside host). A ticket opens
 * a play (play id + game session) of the game asked, in the region and at the frame rate asked,
 * for the user; the play-id check answers it while it runs; ending the game on the server ends the
 * user's plays.
 */
package stub.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class GameRoutes {
    /** When not 0: the cloud has no machine free, and ali-params answers this code (e.g. 9002). */
    public static volatile int ticketError;

    private static final AtomicInteger PLAYS = new AtomicInteger();
    /** play id -> game session of the plays that run. */
    private static final Map<String, String> RUNNING = new ConcurrentHashMap<>();

    private GameRoutes() {
    }

    static void install() {
        ApiServer.Handler ticket = call -> {
            if (ticketError != 0) {
                Map<String, Object> error = new LinkedHashMap<>();
                error.put("code", ticketError);
                error.put("errmsg", "no cloud machine free");
                return ApiServer.Reply.status(400, ApiServer.GSON.toJson(error));
            }
            // what is asked: the game code, region and frame rate in the query (GET) or the JSON body (POST)
            Map<String, String> asked = new LinkedHashMap<>(call.query);
            if ("POST".equals(call.method) && call.body != null && call.body.startsWith("{")) {
                Map<?, ?> body = ApiServer.GSON.fromJson(call.body, Map.class);
                body.forEach((k, v) -> {
                    if (v != null) {
                        asked.put(String.valueOf(k), v instanceof Number ? String.valueOf(((Number) v).intValue()) : String.valueOf(v));
                    }
                });
            }
            String game = asked.get("game_code");
            if (game == null || game.isEmpty()) {
                return ApiServer.Reply.status(400, "{\"code\":400,\"errmsg\":\"game_code required\"}");
            }
            int n = PLAYS.incrementAndGet();
            String playId = "play-" + n;
            String session = "session-" + n + "-" + UUID.randomUUID().toString().substring(0, 8);
            RUNNING.put(playId, session);
            String user = call.headers.getOrDefault("User-id", "user-1");
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("access_key_id", "key-" + user);
            t.put("access_key", UUID.randomUUID().toString());
            t.put("game_id", game);
            t.put("user_id", user);
            t.put("user_token", UUID.randomUUID().toString());
            t.put("bitrate_self_adaption", false);
            t.put("region_name", asked.getOrDefault("region", "local"));
            t.put("resolution", "1");
            t.put("play_id", playId);
            t.put("game_session", session);
            t.put("fps", "60".equals(asked.get("fps")) ? 60 : 30);
            return ApiServer.Reply.json(t);
        };
        ApiServer.route("GET", "/api/v2/ali-params", ticket);
        ApiServer.route("POST", "/api/v2/ali-params", ticket);
        ApiServer.route("GET", "/api/v1/ali/play_id/", call -> {
            String playId = call.path.substring("/api/v1/ali/play_id/".length());
            String session = RUNNING.get(playId);
            String asked = call.query.get("game_session");
            boolean runs = session != null && (asked == null || asked.isEmpty() || asked.equals(session));
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("play_id", runs ? playId : "");
            return ApiServer.Reply.json(answer);
        });
        ApiServer.route("GET", "/api/v2/games/", call -> {
            String code = call.path.substring("/api/v2/games/".length());
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("message", "游戏 " + code + " 的免费时长已用完，获取更多时长即可继续游戏。");
            Map<String, Object> game = new LinkedHashMap<>();
            game.put("game_code", code);
            game.put("params", params);
            return ApiServer.Reply.json(game);
        });
        ApiServer.route("DELETE", "/api/v2/users/@me/games-playing/", call -> {
            RUNNING.clear();
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("game_code", call.path.substring("/api/v2/users/@me/games-playing/".length()));
            return ApiServer.Reply.json(answer);
        });
    }
}
