package app.core.service;

import app.push.session.LoginSessionStore;

/**
 * The login state as the game screen needs it.
 */
public class LoginStateManager {
    /** The signed-in user's id, "" when nobody is signed in. */
    public String getUserId() {
        String uid = LoginSessionStore.getInstance().getUid();
        return uid == null ? "" : uid;
    }
}
