/*
 * Stand-in: the sign-in (the real one is the login screen and the account server's login).
 * Signs in the user named by the setting "cloudgame.login" (a user id) and feeds the session to
 * LoginSessionStore; the local stand-in API server (AccountRoutes) accepts the tokens made here.
 */
package stub.signin;

import android.os.Bundle;
import android.text.TextUtils;

import app.cloud.game.core.plugin.ServiceLocator;
import app.net.CGService;
import app.push.session.LoginSessionStore;
import plugin.export.service.AccountPluginApi;

public final class SignIn {
    private SignIn() {
    }

    /** Signs in the user of the setting "cloudgame.login", if set; true when signed in. */
    public static boolean fromSetting() {
        String uid = System.getProperty("cloudgame.login", "");
        if (TextUtils.isEmpty(uid)) {
            return false;
        }
        Bundle session = new Bundle();
        session.putString("URL", CGService.buildUrl(""));
        session.putString("UID", uid);
        session.putString("TOKEN", tokenFor(uid));
        LoginSessionStore.getInstance().saveSession(session);
        ServiceLocator.requireService("account", AccountPluginApi.class).doLogin();
        return true;
    }

    /** The session token given to this user. */
    public static String tokenFor(String uid) {
        return uid + "." + Integer.toHexString(("cloudgame-stub:" + uid).hashCode());
    }

    /** The user of a token made by tokenFor, or null when the token is not one. */
    public static String uidOf(String token) {
        int dot = token == null ? -1 : token.lastIndexOf('.');
        if (dot <= 0) return null;
        String uid = token.substring(0, dot);
        return tokenFor(uid).equals(token) ? uid : null;
    }
}
