/*
 * Checks the account plugin through ServiceLocator while the "cloudgame.login" property, set once
 * before the class, names the user. Events records the plugin's callbacks as strings, and waitFor
 * polls while running the main looper. The tests cover a login followed by user info, a logout
 * pushed after a forged token, an empty auth token on failure, and a user config read after the
 * database reopens. After the last test, the property is cleared and the session store is left
 * with an empty Bundle.
 */
package plugin.account.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Looper;

import com.netease.android.cloudgame.application.CGApp;
import com.netease.android.cloudgame.db.AccountKey;
import com.netease.android.cloudgame.plugin.export.data.UserInfoResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.cloud.game.core.plugin.ServiceLocator;
import app.push.session.LoginSessionStore;
import db.DatabaseManager;
import plugin.export.service.AccountCallback;
import plugin.export.service.AccountPluginApi;
import plugin.export.service.PushService;
import stub.push.PushClient;
import stub.server.AccountRoutes;
import stub.server.ApiServer;

/** The account part as the app starts it: signed in from the setting "cloudgame.login". */
@RunWith(RobolectricTestRunner.class)
public class AccountPluginTest {
    /**
     * Both the login setting and the user id expected back from the plugin and the server.
     */
    private static final String UID = "10086";

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
        // Set before any test runs, so the plugin signs in as this user when it starts.
        System.setProperty("cloudgame.login", UID);
    }

    @AfterClass
    public static void clearSetting() {
        System.clearProperty("cloudgame.login");
        // Leaves an empty session for whatever test class runs next.
        LoginSessionStore.getInstance().saveSession(new Bundle());
    }

    private static AccountPluginApi account() {
        return ServiceLocator.getService(AccountPluginApi.class);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 250 rounds of looper idle then 20 ms of sleep, about 5 s, before the plain
        // assertTrue fails.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Appends one string per callback in arrival order; tests read the list only through waitFor.
     */
    private static final class Events implements AccountCallback {
        final List<String> seen = new ArrayList<>();

        @Override
        public void onAccountLogin(String userId) {
            seen.add("login " + userId);
        }

        @Override
        public void onAccountLogout() {
            seen.add("logout");
        }

        @Override
        public void onAccountInit() {
            seen.add("init");
        }
    }

    @Test
    public void loginThenUserInfo() throws Exception {
        assertTrue(LoginSessionStore.getInstance().isLoggedIn());
        Events events = new Events();
        account().addAccountCallback(events, false);
        waitFor(() -> events.seen.contains("login " + UID));

        AtomicReference<UserInfoResponse> info = new AtomicReference<>();
        account().getUserInfo(info::set, null);
        waitFor(() -> info.get() != null);
        assertEquals(UID, info.get().userId);
        // the user id is saved by the background worker
        waitFor(() -> account().isLogin());
        assertEquals(UID, account().getUserId());
    }

    @Test
    public void push1006LogsOut() throws Exception {
        Events events = new Events();
        account().addAccountCallback(events, false);
        // Both callbacks are null: the call only starts the fetch that leads isLogin to become
        // true.
        account().getUserInfo(null, null);
        waitFor(() -> account().isLogin());

        // the server finds the session invalid and says so on the push channel
        PushClient.start();
        Bundle bad = new Bundle();
        bad.putString("UID", UID);
        // A token the server does not accept, so the push channel's login check reports the
        // session as invalid.
        bad.putString("TOKEN", "forged");
        LoginSessionStore.getInstance().saveSession(bad);
        // The push check is what leads to the logout callback and the cleared session.
        ServiceLocator.getService(PushService.class).checkLoginStatus();
        waitFor(() -> events.seen.contains("logout"));
        assertFalse(account().isLogin());
        assertFalse(LoginSessionStore.getInstance().isLoggedIn());
    }

    @Test
    public void authTokenIsEmptyOnFailure() throws Exception {
        AtomicReference<String> token = new AtomicReference<>();
        account().getAuthToken(token::set);
        waitFor(() -> token.get() != null);
        // On success the token carries the "auth_" prefix followed by the user id.
        assertTrue(token.get().startsWith("auth_" + UID));

        Bundle bad = new Bundle();
        bad.putString("UID", UID);
        bad.putString("TOKEN", "forged");
        LoginSessionStore.getInstance().saveSession(bad);
        AtomicReference<String> failed = new AtomicReference<>();
        account().getAuthToken(failed::set);
        waitFor(() -> failed.get() != null);
        // A failure hands the callback "" rather than null, which is why the waitFor above still
        // ends.
        assertEquals("", failed.get());
    }

    @Test
    public void configReadAfterDatabaseOpen() throws Exception {
        // The server holds the config value before the database is closed and reopened as "cache".
        AccountRoutes.putUserConfig(UID, "room_black_phone", "13800000000");
        DatabaseManager.INSTANCE.close();
        DatabaseManager.INSTANCE.open(CGApp.getContext(), "cache");
        // Polls, because the value reaches getConfig through background work after the reopen.
        waitFor(() -> "13800000000".equals(account().getConfig(AccountKey.room_black_phone)));
    }
}
