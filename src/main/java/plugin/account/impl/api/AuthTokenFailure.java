/*
 * The failure callback of the auth token request. It forwards code and message unchanged and does
 * no null check, so the wrapped callback must be set.
 */
package plugin.account.impl.api;

import com.netease.android.cloudgame.network.SimpleHttp;

/** Passes a failed auth token request on. */
public final class AuthTokenFailure implements SimpleHttp.FailureCallback {
    public final SimpleHttp.FailureCallback callback;

    public AuthTokenFailure(SimpleHttp.FailureCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(int code, String message) {
        callback.onFailure(code, message);
    }
}
