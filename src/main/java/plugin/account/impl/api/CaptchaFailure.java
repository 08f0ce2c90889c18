/*
 * The failure callback of the verify code request. It writes the code and message to the log under
 * the service tag, and the caller is not told.
 */
package plugin.account.impl.api;

import com.netease.android.cloudgame.network.SimpleHttp;

import app.cloud.game.core.log.Logger;

/** Logs a failed verify code request. */
public final class CaptchaFailure implements SimpleHttp.FailureCallback {
    public final AccountService service;

    public CaptchaFailure(AccountService service) {
        this.service = service;
    }

    @Override
    public void onFailure(int code, String message) {
        Logger.error(service.tag, "getVerifyCode failed, " + code + ", " + message);
    }
}
