/*
 * Adapts an HTTP success callback to an async callback, passing the received token string
 * unchanged to the wrapped callback.
 */
package plugin.account.impl;

import com.netease.android.cloudgame.network.SimpleHttp;

import async.Async;

public final class TokenCallback implements SimpleHttp.SuccessCallback<String> {
    public final Async.Callback<String> callback;

    @Override
    public void onSuccess(String token) {
        this.callback.onResult(token);
    }

    public TokenCallback(Async.Callback<String> callback) {
        this.callback = callback;
    }
}
