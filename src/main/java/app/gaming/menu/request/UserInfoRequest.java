package app.gaming.menu.request;

import com.netease.android.cloudgame.plugin.export.data.UserInfoResponse;

/**
 * Bus request for the user's data; the answer goes to the callback.
 */
public final class UserInfoRequest {
    public interface Callback {
        void onResult(UserInfoResponse response);
    }

    public final Callback callback;

    public UserInfoRequest(Callback callback) {
        this.callback = callback;
    }
}
