/*
 * The failure callback of the live setting request. It writes code and message to the log under
 * the service tag, and nothing else is told.
 */
package plugin.account.impl.api;

import com.netease.android.cloudgame.network.SimpleHttp;

import app.cloud.game.core.log.Logger;

/** Logs a failed live setting request. */
public final class LiveSettingFailure implements SimpleHttp.FailureCallback {
    public final AccountService service;

    public LiveSettingFailure(AccountService service) {
        this.service = service;
    }

    @Override
    public void onFailure(int code, String message) {
        Logger.error(service.tag, "get live setting failed, " + code + ", " + message);
    }
}
