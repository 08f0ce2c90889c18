/*
 * A single shared instance that holds no state. It logs under the literal tag "AccountService",
 * the same text as AccountService.tag, because it has no service reference.
 */
package plugin.account.impl.api;

import com.netease.android.cloudgame.network.SimpleHttp;

import app.cloud.game.core.log.Logger;

/** Logs a failed push messages request. */
public final class PushMsgsFailure implements SimpleHttp.FailureCallback {
    public static final PushMsgsFailure INSTANCE = new PushMsgsFailure();

    private PushMsgsFailure() {
    }

    @Override
    public void onFailure(int code, String message) {
        Logger.error("AccountService", "get push msgs failed, " + code + ", " + message);
    }
}
