/*
 * Stand-in: the game server's idle check (the real one is an outside host). It judges the idle
 * time the client reports against the server's limit.
 */
package stub.server;

import java.util.Collections;

public final class IdleRoutes {
    /** Seconds without input after which a player counts as idle. */
    static final int IDLE_LIMIT_SECONDS = 300;

    private IdleRoutes() {
    }

    static void install() {
        ApiServer.route("GET", "/api/v2/gaming/idle-check", call -> {
            String seconds = call.query.get("idle_seconds");
            if (seconds == null || call.query.get("game_code") == null) {
                return ApiServer.Reply.status(400, "{\"code\":400,\"errmsg\":\"game_code and idle_seconds are required\"}");
            }
            return ApiServer.Reply.json(Collections.singletonMap("idle", Long.parseLong(seconds) >= IDLE_LIMIT_SECONDS));
        });
    }
}
