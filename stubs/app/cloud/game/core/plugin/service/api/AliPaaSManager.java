/*
 * Stand-in: the cloud-game business's sign-in service (an outside service). Its client answers a
 * game's "login" message with a login check (the sign-in task marks the user signed in) and any
 * other message, or one before the game is ready, with an error.
 */
package app.cloud.game.core.plugin.service.api;

import android.app.Activity;

import com.netease.android.cloudgame.plugin.export.interfaces.BizType;

public class AliPaaSManager {
    /** Whether the user is signed in with the business; a sign-in task sets it. */
    public static volatile boolean signedIn = true;

    public LoginSdk getClient(BizType type) {
        return new SignInClient();
    }

    static final class SignInClient implements LoginSdk {
        private ConnectCallback callback;
        private boolean ready;

        @Override
        public void connect(Activity activity, ConnectCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onGameReady() {
            ready = true;
        }

        @Override
        public void handleMessage(String message) {
            ConnectCallback cb = callback;
            if (cb == null) {
                return;
            }
            if (!ready) {
                cb.onError("game not ready");
            } else if ("login".equals(message)) {
                cb.onLoginCheck(!signedIn, () -> signedIn = true);
            } else {
                cb.onError("unsupported: " + message);
            }
        }

        @Override
        public void destroy() {
            callback = null;
            ready = false;
        }
    }
}
