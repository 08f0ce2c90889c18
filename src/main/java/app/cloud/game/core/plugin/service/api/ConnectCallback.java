package app.cloud.game.core.plugin.service.api;

/**
 * Answers of the sign-in bridge to the game screen.
 */
public interface ConnectCallback {
    /** A sign-in the game asked for: loginTask does it; needsLogin when the user must sign in first. */
    void onLoginCheck(boolean needsLogin, Runnable loginTask);

    /** A failure, passed on to the game. */
    void onError(String message);
}
