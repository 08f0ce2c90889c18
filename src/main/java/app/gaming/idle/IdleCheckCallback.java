/*
 * Handles a successful idle-check response: when the response reports idle, it marks the shared
 * UserIdleHandler as detected and then calls its onIdle hook, while a non-idle response changes
 * nothing.
 */
package app.gaming.idle;

import com.netease.android.cloudgame.gaming.idle.UserIdleHandler;
import com.netease.android.cloudgame.network.SimpleHttp;

import app.push.session.data.IdleCheckResponse;

public final class IdleCheckCallback implements SimpleHttp.SuccessCallback {
    public final UserIdleHandler idleHandler;

    public IdleCheckCallback(UserIdleHandler idleHandler) {
        this.idleHandler = idleHandler;
    }

    @Override
    public void onSuccess(Object response) {
        IdleCheckResponse idleResponse = (IdleCheckResponse) response;
        if (idleResponse.idle) {
            this.idleHandler.detected = true;
            this.idleHandler.onIdle();
        }
    }
}
