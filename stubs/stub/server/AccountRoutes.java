/*
 * Stand-in: the app API's account routes (the real ones are outside hosts): the user of the
 * session token (made by the stand-in sign-in) with the data the server keeps for that user (set
 * at start by -Dcloudgame.user=USER_ID:FIELD=VALUE,...[;USER_ID:...], fields of users/@me), verify codes, auth tokens, live setting, user
 * configs, push messages and the push channel's login check.
 */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stub.signin.SignIn;

public final class AccountRoutes {
    /** Free play time a user has by default, in seconds. */
    static final long FREE_TIME = 3600;
    static final String INVALID = "{\"code\":1006,\"errmsg\":\"login token invalid\"}";
    /** The user configs kept by the server: user id to (name to value). */
    private static final Map<String, Map<String, String>> CONFIGS = new ConcurrentHashMap<>();
    /** The users' data kept by the server: user id to (field of users/@me to value). */
    private static final Map<String, Map<String, Object>> USERS = new ConcurrentHashMap<>();

    private AccountRoutes() {
    }

    /** Sets a user config on the server, as the user's settings elsewhere would. */
    public static void putUserConfig(String uid, String name, String value) {
        CONFIGS.computeIfAbsent(uid, k -> new ConcurrentHashMap<>()).put(name, value);
    }

    /** The user of the call's "Authorization: Bearer" session token, or null. */
    public static String user(ApiServer.Call call) {
        String auth = null;
        for (Map.Entry<String, String> e : call.headers.entrySet()) {
            if ("Authorization".equalsIgnoreCase(e.getKey())) auth = e.getValue();
        }
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        return SignIn.uidOf(auth.substring("Bearer ".length()).trim());
    }

    static void install() {
        for (String entry : System.getProperty("cloudgame.user", "").split(";")) {
            int colon = entry.indexOf(':');
            if (colon <= 0) continue;
            Map<String, Object> data = USERS.computeIfAbsent(entry.substring(0, colon), k -> new ConcurrentHashMap<>());
            for (String field : entry.substring(colon + 1).split(",")) {
                int eq = field.indexOf('=');
                if (eq > 0) data.put(field.substring(0, eq), value(field.substring(eq + 1)));
            }
        }
        ApiServer.route("GET", "/api/v2/users/@me", call -> {
            String uid = user(call);
            if (uid == null) return ApiServer.Reply.status(401, INVALID);
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("user_id", uid);
            info.put("nickname", "user " + uid);
            Map<String, Object> yunxin = new LinkedHashMap<>();
            yunxin.put("account_id", "yx_" + uid);
            info.put("yunxin_im_account", yunxin);
            info.put("free_time_left", FREE_TIME);
            info.put("m_pay_time", 0);
            info.put("is_vip", false);
            info.putAll(USERS.getOrDefault(uid, new ConcurrentHashMap<>()));
            return ApiServer.Reply.json(info);
        });
        ApiServer.route("POST", "/api/v2/micro_user_account/bind_captcha", call -> {
            if (user(call) == null) return ApiServer.Reply.status(401, INVALID);
            JsonElement body = parse(call.body);
            String phone = body != null && body.isJsonObject() && body.getAsJsonObject().has("phone")
                    ? body.getAsJsonObject().get("phone").getAsString() : "";
            if (!phone.matches("1\\d{10}")) {
                return ApiServer.Reply.status(400, "{\"code\":400,\"errmsg\":\"invalid phone\"}");
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("phone", phone);
            answer.put("expire_seconds", 60);
            return ApiServer.Reply.json(answer);
        });
        ApiServer.route("GET", "/api/v2/auth-token", call -> {
            String uid = user(call);
            if (uid == null) return ApiServer.Reply.status(401, INVALID);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("token", "auth_" + uid + "_" + System.currentTimeMillis());
            return ApiServer.Reply.json(answer);
        });
        ApiServer.route("GET", "/api/v2/live-room/@current/setting", call -> {
            String uid = user(call);
            if (uid == null) return ApiServer.Reply.status(401, INVALID);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("yunxin_app_key", "yx_app_" + uid.length());
            return ApiServer.Reply.json(answer);
        });
        ApiServer.route("GET", "/api/v2/user_single_config", call -> {
            String uid = user(call);
            if (uid == null) return ApiServer.Reply.status(401, INVALID);
            Map<String, String> stored = CONFIGS.getOrDefault(uid, new ConcurrentHashMap<>());
            Map<String, Object> answer = new LinkedHashMap<>();
            for (String name : call.query.keySet()) {
                answer.put(name, stored.getOrDefault(name, ""));
            }
            return ApiServer.Reply.json(answer);
        });
        ApiServer.route("GET", "/api/v2/push_msgs", call -> {
            if (user(call) == null) return ApiServer.Reply.status(401, INVALID);
            List<Object> msgs = new ArrayList<>();
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("count", msgs.size());
            answer.put("msgs", msgs);
            return ApiServer.Reply.json(answer);
        });
        // the push channel's login check: answered on the push channel
        ApiServer.route("POST", "/api/v2/push/auth", call -> {
            String uid = user(call);
            JsonObject data = new JsonObject();
            if (uid == null) {
                data.addProperty("code", 1006);
                ApiServer.push(push("on_error", "ResponseError", data));
            } else {
                ApiServer.push(push("on_auth", "ResponseAuth", data));
            }
            return ApiServer.Reply.json(new LinkedHashMap<>());
        });
    }

    /** A push message as the push channel carries it (see stub.push.PushClient). */
    static String push(String cmd, String type, JsonObject data) {
        JsonObject msg = new JsonObject();
        msg.addProperty("cmd", cmd);
        msg.addProperty("type", type);
        msg.add("data", data);
        return msg.toString();
    }

    /** A setting's text as the answer's JSON value: true/false, a whole number, else the text. */
    private static Object value(String text) {
        if (text.equals("true") || text.equals("false")) return Boolean.valueOf(text);
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return text;
        }
    }

    private static JsonElement parse(String body) {
        try {
            return JsonParser.parseString(body);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
