package app.cloud.game.core.plugin.service.api;

import android.app.Activity;

/**
 * The in-game sign-in bridge: the game's sign-in messages go to it, its answers come back through
 * the ConnectCallback.
 */
public interface LoginSdk {
    void connect(Activity activity, ConnectCallback callback);

    void onGameReady();

    void handleMessage(String message);

    void destroy();
}
