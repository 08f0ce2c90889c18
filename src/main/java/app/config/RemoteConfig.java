package app.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.netease.android.cloudgame.application.CGApp;
import com.netease.android.cloudgame.network.SimpleHttp;

import java.util.Map;

import app.cloud.game.core.log.Logger;
import app.net.CGService;

/**
 * The client's switches from the server (GET /api/v2/config: group to key to value), kept in
 * SharedPreferences under "GROUP.KEY" so the last values hold between runs.
 */
public final class RemoteConfig {
    public static final RemoteConfig INSTANCE = new RemoteConfig();

    private SharedPreferences sp;

    private RemoteConfig() {
    }

    private SharedPreferences prefs() {
        if (sp == null) {
            sp = CGApp.getAppContext().getSharedPreferences("remote_config", Context.MODE_PRIVATE);
        }
        return sp;
    }

    /** The package of the full game that the mini client offers to download. */
    public static String getGamePackage() {
        return INSTANCE.getString("mini", "apk_package", "");
    }

    public String getValue(String group, String key) {
        return prefs().getString(group + "." + key, null);
    }

    public String getString(String group, String key, String def) {
        String v = getValue(group, key);
        return v == null ? def : v;
    }

    public String getText(String group, String key, String def) {
        return getString(group, key, def);
    }

    public int getInt(String group, String key, int def) {
        String v = getValue(group, key);
        if (v == null) return def;
        try {
            return (int) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public boolean getBoolean(String group, String key, boolean def) {
        String v = getValue(group, key);
        if (v == null) return def;
        return "true".equalsIgnoreCase(v.trim()) || "1".equals(v.trim());
    }

    public void putBoolean(String group, String key, boolean value) {
        prefs().edit().putString(group + "." + key, String.valueOf(value)).apply();
    }

    /** Turns the full-game download off ("mini", "download_stopped"), as the weak-net rule asks. */
    public void stopDownload() {
        Logger.info("RemoteConfig", "stop download");
        putBoolean("mini", "download_stopped", true);
    }

    /** Fetches all groups anew; values the answer lacks are kept. */
    public void refresh() {
        refresh(null);
    }

    /** As refresh(), then runs done (if given) once the answer or the failure is in. */
    public void refresh(Runnable done) {
        SimpleHttp.Request<String> request = new SimpleHttp.Request<String>(CGService.buildUrl("/api/v2/config")) {
        };
        request.successCallback = body -> {
            JsonElement el = JsonParser.parseString(body);
            if (!el.isJsonObject()) return;
            SharedPreferences.Editor editor = prefs().edit();
            for (Map.Entry<String, JsonElement> group : el.getAsJsonObject().entrySet()) {
                if (!group.getValue().isJsonObject()) continue;
                JsonObject values = group.getValue().getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : values.entrySet()) {
                    JsonElement v = e.getValue();
                    editor.putString(group.getKey() + "." + e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
            }
            editor.apply();
            if (done != null) done.run();
        };
        request.failureCallback = (code, msg) -> {
            Logger.warn("RemoteConfig", "refresh failed", code, msg);
            if (done != null) done.run();
        };
        SimpleHttp.client.enqueue(request);
    }
}
