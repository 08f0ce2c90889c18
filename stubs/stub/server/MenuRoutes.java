/*
 * Stand-in: the app API's routes of the in-game menu (the real ones are outside hosts): the
 * high-frame-rate switch relayed to the game, the full-game APK download (with Range), and the
 * trial time left of a game for the session's user: each game has DAILY_TRIAL seconds a day, which
 * run from the user's first ask of that day.
 */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MenuRoutes {
    /** Size of the served full-game file. */
    static final int DOWNLOAD_SIZE = 1 << 20;

    /** A game's free trial a day, in seconds. */
    static final long DAILY_TRIAL = 1800;

    private static final String TRANSMISSION = "/api/v2/client_data_transparent_transmission/";
    private static final String TRIAL = "/api/v2/users/@me/games-trial/";
    /** "user/game/day" to the time (ms) the user's trial of the game began that day. */
    private static final Map<String, Long> TRIALS = new ConcurrentHashMap<>();

    private MenuRoutes() {
    }

    static void install() {
        ApiServer.route("POST", TRANSMISSION, call -> {
            String gameCode = call.path.substring(TRANSMISSION.length());
            JsonElement el;
            try {
                el = JsonParser.parseString(call.body);
            } catch (RuntimeException e) {
                el = null;
            }
            if (el == null || !el.isJsonObject()) {
                return ApiServer.Reply.status(400, "{\"code\":400,\"errmsg\":\"JSON body required\"}");
            }
            JsonObject body = el.getAsJsonObject();
            if (!body.has("op") || !body.has("game_code") || !gameCode.equals(body.get("game_code").getAsString())) {
                return ApiServer.Reply.status(400, "{\"code\":400,\"errmsg\":\"op and the game_code of the path are required\"}");
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("game_code", gameCode);
            answer.put("op", body.get("op").getAsString());
            answer.put("op_data", body.has("op_data") ? body.get("op_data") : new JsonObject());
            return ApiServer.Reply.json(answer);
        });
        ApiServer.route("GET", TRIAL, call -> {
            String uid = AccountRoutes.user(call);
            if (uid == null) return ApiServer.Reply.status(401, AccountRoutes.INVALID);
            String key = uid + "/" + call.path.substring(TRIAL.length()) + "/" + LocalDate.now();
            long begun = TRIALS.computeIfAbsent(key, k -> System.currentTimeMillis());
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("is_daily_free", true);
            answer.put("today_free_time", Math.max(0, DAILY_TRIAL - (System.currentTimeMillis() - begun) / 1000));
            return ApiServer.Reply.json(answer);
        });
        ApiServer.route("GET", "/download/", call -> {
            byte[] file = new byte[DOWNLOAD_SIZE];
            for (int i = 0; i < file.length; i++) file[i] = (byte) (i * 31 + 7);
            String range = call.headers.get("Range");
            if (range == null || !range.startsWith("bytes=")) {
                return ApiServer.Reply.bytes(file, "application/vnd.android.package-archive");
            }
            int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            if (from >= file.length) {
                return ApiServer.Reply.status(416, "");
            }
            return new ApiServer.Reply(206, Arrays.copyOfRange(file, from, file.length),
                    "application/vnd.android.package-archive");
        });
    }
}
