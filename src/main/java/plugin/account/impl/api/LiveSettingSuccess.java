/*
 * Forwards the answer unchanged. Unlike the push callback it has no null check, so callback must
 * be set.
 */
package plugin.account.impl.api;

import com.netease.android.cloudgame.network.SimpleHttp;

/** Hands the live setting answer to the account's callback. */
public final class LiveSettingSuccess<T> implements SimpleHttp.SuccessCallback<T> {
    public final SimpleHttp.SuccessCallback<T> callback;

    public LiveSettingSuccess(SimpleHttp.SuccessCallback<T> callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(T response) {
        callback.onSuccess(response);
    }
}
