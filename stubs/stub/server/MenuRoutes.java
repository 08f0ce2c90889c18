/*
 * Stand-in: the app API's routes of the in-game menu (the real ones are outside hosts): the
 * high-frame-rate switch relayed to the game, and the full-game APK download (with Range).
 */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MenuRoutes {
    /** Size of the served full-game file. */
    static final int DOWNLOAD_SIZE = 1 << 20;

    private static final String TRANSMISSION = "/api/v2/client_data_transparent_transmission/";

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
