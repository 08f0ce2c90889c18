/*
 * Parses the auth token answer as JSON and routes it, so for each answer exactly one of the two
 * callbacks runs. A non-empty token goes to callback. Anything else goes to failureCallback with
 * CODE_PARSE.
 */
package plugin.account.impl.api;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.netease.android.cloudgame.network.SimpleHttp;

import app.cloud.game.core.log.Logger;

/** Reads "token" from the answer; an answer without one goes to the failure callback. */
public final class AuthTokenSuccess implements SimpleHttp.SuccessCallback<String> {
    public final AccountService service;
    public final SimpleHttp.SuccessCallback<String> callback;
    public final SimpleHttp.FailureCallback failureCallback;

    public AuthTokenSuccess(AccountService service, SimpleHttp.SuccessCallback<String> callback,
                            SimpleHttp.FailureCallback failureCallback) {
        this.service = service;
        this.callback = callback;
        this.failureCallback = failureCallback;
    }

    @Override
    public void onSuccess(String response) {
        // token stays null when the answer is not an object, lacks "token" or holds JSON null
        // there.
        String token = null;
        try {
            JsonElement el = JsonParser.parseString(response);
            if (el.isJsonObject()) {
                JsonObject o = el.getAsJsonObject();
                if (o.has("token") && !o.get("token").isJsonNull()) {
                    token = o.get("token").getAsString();
                }
            }
        } catch (RuntimeException e) {
            // Malformed JSON, or getAsString on an array or object, is logged here instead of
            // thrown. token then stays null and the failure path runs.
            Logger.exception(service.tag, e);
        }
        // {"token":""} fails with "no token". {"token":123} succeeds with "123", since getAsString
        // accepts numbers.
        if (TextUtils.isEmpty(token)) {
            failureCallback.onFailure(SimpleHttp.CODE_PARSE, "no token");
            return;
        }
        callback.onSuccess(token);
    }
}
