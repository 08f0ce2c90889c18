/*
 * Adapts an HTTP failure to the async token callback by reporting an empty string, dropping the
 * failure code and message.
 */
package plugin.account.impl;

import com.netease.android.cloudgame.network.SimpleHttp;

import async.Async;

public final class TokenErrorCallback implements SimpleHttp.FailureCallback {
    public final Async.Callback<String> callback;

    @Override
    public final void onFailure(int code, String message) {
        this.callback.onResult("");
    }

    public TokenErrorCallback(Async.Callback<String> callback) {
        this.callback = callback;
    }
}
