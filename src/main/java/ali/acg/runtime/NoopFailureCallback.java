/*
 * Shared stateless failure callback that discards every failure, for requests whose errors need no
 * handling.
 */
package ali.acg.runtime;

import com.netease.android.cloudgame.network.SimpleHttp;

public final class NoopFailureCallback implements SimpleHttp.FailureCallback {

    @Override
    public final void onFailure(int code, String message) {
    }

    public static final NoopFailureCallback INSTANCE = new NoopFailureCallback();
}
