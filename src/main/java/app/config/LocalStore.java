package app.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.netease.android.cloudgame.network.SimpleHttp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.cloud.game.core.log.Logger;
import app.net.CGService;

/**
 * Fetches the server's generic configs by group (GET /api/v2/config/GROUP, an object of key to
 * value) into ConfigStore.
 */
public final class LocalStore {
    /** Games whose players are asked to save a screenshot (config "screenshot", key "game_codes"). */
    public static final List<String> screenShotGameCodes = new ArrayList<>();
    public static final LocalStore INSTANCE = new LocalStore();

    private LocalStore() {
        loadScreenShotCodes();
    }

    /** Fetches the groups the client reads itself. */
    public void refresh() {
        fetchGroup("screenshot");
        fetchGroup("benchmark");
    }

    public void fetchGroup(String group) {
        fetchValue(group, null, null);
    }

    /** Fetches one key of a group (all of it when key is null); callback gets the key's value. */
    public void fetchValue(String group, String key, SimpleHttp.SuccessCallback<String> callback) {
        SimpleHttp.Request<String> request = new SimpleHttp.Request<String>(CGService.buildUrl("/api/v2/config/%s", group)) {
        };
        if (key != null) {
            request.params.put("key", key);
        }
        request.successCallback = body -> {
            String value = store(group, body, key);
            if (callback != null) callback.onSuccess(value);
        };
        request.failureCallback = (code, msg) -> Logger.warn("LocalStore", "fetch", group, code, msg);
        SimpleHttp.client.enqueue(request);
    }

    private String store(String group, String body, String wanted) {
        JsonElement el = JsonParser.parseString(body);
        if (!el.isJsonObject()) return null;
        JsonObject o = el.getAsJsonObject();
        android.content.SharedPreferences.Editor editor = ConfigStore.prefs.edit();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            JsonElement v = e.getValue();
            editor.putString(ConfigStore.key(group, e.getKey()), v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
        editor.apply();
        if ("screenshot".equals(group)) {
            loadScreenShotCodes();
        }
        return wanted == null ? null : ConfigStore.prefs.getString(ConfigStore.key(group, wanted), null);
    }

    private static void loadScreenShotCodes() {
        String codes = ConfigStore.prefs.getString(ConfigStore.key("screenshot", "game_codes"), "");
        synchronized (screenShotGameCodes) {
            screenShotGameCodes.clear();
            for (String c : codes.split(",")) {
                if (!c.trim().isEmpty()) screenShotGameCodes.add(c.trim());
            }
        }
    }
}
