package plugin.account.impl.api;

import com.netease.android.cloudgame.network.SimpleHttp;

/**
 * An account API request: SimpleHttp sends it with the login session's headers.
 */
public class AccountRequest<T> extends SimpleHttp.Request<T> {
    public AccountRequest(String url) {
        super(url);
    }
}
