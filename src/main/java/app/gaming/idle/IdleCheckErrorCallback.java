/*
 * Shared, stateless failure handler for the idle check that passes the HTTP error code and
 * message, with a prefix and the UserIdleHandler tag, to StringUtils2.logMessage and changes no
 * state.
 */
package app.gaming.idle;

import com.netease.android.cloudgame.network.SimpleHttp;

import app.common.lang.text.StringUtils2;

public final class IdleCheckErrorCallback implements SimpleHttp.FailureCallback {
    public static final IdleCheckErrorCallback INSTANCE = new IdleCheckErrorCallback();

    @Override
    public final void onFailure(int code, String message) {
        StringUtils2.logMessage("checkIsInputDetect error, ", code, ", ", message, "UserIdleHandler");
    }
}
