/*
 * The success callback of the verify code request. It logs every success, and passes the raw
 * answer text on unchanged.
 */
package plugin.account.impl.api;

import com.netease.android.cloudgame.network.SimpleHttp;

import app.cloud.game.core.log.Logger;

/** The verify code was sent: the caller's callback gets the server's answer text. */
public final class CaptchaSuccess implements SimpleHttp.SuccessCallback<String> {
    public final AccountService service;
    public final SimpleHttp.SuccessCallback<String> callback;

    public CaptchaSuccess(AccountService service, SimpleHttp.SuccessCallback<String> callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void onSuccess(String response) {
        Logger.info(service.tag, "getVerifyCode success");
        // The callback may be null, and then the success is only logged.
        if (callback != null) {
            callback.onSuccess(response);
        }
    }
}
