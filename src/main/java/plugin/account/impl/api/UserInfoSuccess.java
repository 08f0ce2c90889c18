/*
 * Forwards the user info answer unchanged. It has no null check, so callback must be set.
 */
package plugin.account.impl.api;

import com.netease.android.cloudgame.network.SimpleHttp;

/** Hands the user info answer to the account's callback. */
public final class UserInfoSuccess<T> implements SimpleHttp.SuccessCallback<T> {
    public final SimpleHttp.SuccessCallback<T> callback;

    public UserInfoSuccess(SimpleHttp.SuccessCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(T response) {
        callback.onSuccess(response);
    }
}
