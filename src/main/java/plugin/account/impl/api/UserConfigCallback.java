/*
 * The success callback of the user config request. It turns the raw answer text into a map of
 * config name to string value and passes the map to the listener. A parse error stops there, so
 * the listener is not called.
 */
package plugin.account.impl.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.netease.android.cloudgame.network.SimpleHttp;

import java.util.HashMap;
import java.util.Map;

import app.cloud.game.core.log.Logger;

/** Reads the user config answer (an object of name to value) and hands it to the listener. */
public final class UserConfigCallback implements SimpleHttp.SuccessCallback<String> {
    public final AccountService service;
    public final SimpleHttp.SuccessCallback<Map<String, String>> listener;

    public UserConfigCallback(AccountService service, SimpleHttp.SuccessCallback<Map<String, String>> listener) {
        this.service = service;
        this.listener = listener;
    }

    @Override
    public void onSuccess(String response) {
        // A valid answer whose top level is not an object gives the listener an empty map.
        Map<String, String> configs = new HashMap<>();
        try {
            JsonElement el = JsonParser.parseString(response);
            if (el.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : el.getAsJsonObject().entrySet()) {
                    JsonElement v = e.getValue();
                    // Null stays null, primitives give their text and objects or arrays give JSON.
                    // For example, {"a":1,"b":{"c":2},"d":null} gives a="1", b="{\"c\":2}" and
                    // d=null.
                    configs.put(e.getKey(), v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
            }
        } catch (RuntimeException e) {
            Logger.exception(service.tag, e);
            // On a parse error the listener is not called, so no configs are stored.
            return;
        }
        listener.onSuccess(configs);
    }
}
