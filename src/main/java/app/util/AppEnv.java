package app.util;

import android.content.Context;
import android.os.UserManager;

/**
 * Facts about the environment the app runs in.
 */
public final class AppEnv {
    private AppEnv() {
    }

    /** True when this user may not install apps, so a game download has no use. */
    public static boolean isRestricted(Context context) {
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return um != null && um.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS);
    }
}
