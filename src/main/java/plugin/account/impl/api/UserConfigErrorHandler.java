/*
 * The failure callback of the user config request. It writes code and message to the log under the
 * service tag, and nothing else is told.
 */
package plugin.account.impl.api;

import com.netease.android.cloudgame.network.SimpleHttp;

import app.cloud.game.core.log.Logger;

/** Logs a failed user config request. */
public final class UserConfigErrorHandler implements SimpleHttp.FailureCallback {
    public final AccountService service;

    public UserConfigErrorHandler(AccountService service) {
        this.service = service;
    }

    @Override
    public void onFailure(int code, String message) {
        Logger.error(service.tag, "get user config failed, " + code + ", " + message);
    }
}
