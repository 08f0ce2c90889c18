/*
 * The error callback of the background save of a user info answer. It only writes to the log, with
 * the tag from the callback's plugin and the answer's user id, and tells nobody else.
 */
package plugin.account.impl;

import com.netease.android.cloudgame.plugin.export.data.UserInfoResponse;

import app.cloud.game.core.log.Logger;
import async.Async;

/**
 * Logs a failure to save the user info answer.
 */
public final class UserInfoFallback implements Async.Callback<Throwable> {
    public final UserInfoCallback callback;
    public final UserInfoResponse resp;

    public UserInfoFallback(UserInfoCallback callback, UserInfoResponse resp) {
        this.callback = callback;
        this.resp = resp;
    }

    @Override
    public void onResult(Throwable error) {
        Logger.error(callback.plugin.tag, "save user info failed, " + resp.userId, error);
    }
}
