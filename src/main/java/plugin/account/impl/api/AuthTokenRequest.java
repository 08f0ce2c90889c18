/*
 * Adds nothing to AccountRequest beyond its answer type and URL.
 */
package plugin.account.impl.api;

import com.netease.android.cloudgame.network.SimpleHttp;

/** GET /api/v2/auth-token. */
public final class AuthTokenRequest extends AccountRequest<SimpleHttp.Response> {
    public AuthTokenRequest(String url) {
        super(url);
    }
}
