/*
 * The failure callback of the user info request. Every failure is logged first, and the code and
 * message then go unchanged to the caller's callback.
 */
package plugin.account.impl.api;

import com.netease.android.cloudgame.network.SimpleHttp;

import app.cloud.game.core.log.Logger;

/** Logs a failed user info request and tells the caller's failure callback, if any. */
public final class UserInfoFailure implements SimpleHttp.FailureCallback {
    public final AccountService service;
    public final SimpleHttp.FailureCallback callback;

    public UserInfoFailure(AccountService service, SimpleHttp.FailureCallback callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void onFailure(int code, String message) {
        Logger.error(service.tag, "getUserInfo failed, " + code + ", " + message);
        // The callback may be null, as in a refresh that only wants the side effects, and then the
        // failure is only logged.
        if (callback != null) {
            callback.onFailure(code, message);
        }
    }
}
