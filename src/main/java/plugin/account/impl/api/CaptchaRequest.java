package plugin.account.impl.api;

import com.netease.android.cloudgame.network.SimpleHttp;

/** POST /api/v2/micro_user_account/bind_captcha: sends a verify code to the phone in params. */
public final class CaptchaRequest extends AccountRequest<SimpleHttp.Response> {
    public CaptchaRequest(String url) {
        super(url);
        method = "POST";
    }
}
