package plugin.account.impl.api;

import com.netease.android.cloudgame.network.SimpleHttp;

import app.push.session.LoginSessionStore;

/**
 * An account API request: sent with the login session's headers.
 */
public class AccountRequest<T> extends SimpleHttp.Request<T> {
    public AccountRequest(String url) {
        super(url);
        headers.putAll(LoginSessionStore.getInstance().getAuthHeaders());
    }
}
