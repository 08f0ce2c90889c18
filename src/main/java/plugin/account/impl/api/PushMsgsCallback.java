/*
 * The success callback of the push messages request. It logs every answer before forwarding it
 * unchanged.
 */
package plugin.account.impl.api;

import com.netease.android.cloudgame.network.SimpleHttp;

import app.cloud.game.core.log.Logger;

/** Logs the fetched push messages and hands them to the callback, if any. */
public final class PushMsgsCallback<T> implements SimpleHttp.SuccessCallback<T> {
    public final AccountService service;
    public final SimpleHttp.SuccessCallback<T> callback;

    public PushMsgsCallback(AccountService service, SimpleHttp.SuccessCallback<T> callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void onSuccess(T response) {
        // The whole answer goes into the log through its string form.
        Logger.info(service.tag, "get push msgs: " + response);
        // The callback may be null, and then the messages are only logged.
        if (callback != null) {
            callback.onSuccess(response);
        }
    }
}
