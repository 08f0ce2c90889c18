/*
 * Drives the in-game mobile menu of the cloud-game screen under Robolectric against a local API
 * server. Before each test, setUp signs in user u1. play() then sets the "mini" config's full-game
 * offer, builds the host activity, fakes the active network's transport and shows an AcgFragment
 * built from a RuntimeRequest, waiting until its runtime has started. Tests then click the
 * floating ball, panel, switches and download button, and check both the views and the server
 * calls recorded by ApiServer. Dialog lookups and other checks poll through waitFor, which lets
 * background threads and the main looper both advance.
 */
package gaming.mobilemenu;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.netease.android.cloudgame.gaming.R;
import com.netease.android.cloudgame.gaming.core.RuntimeRequest;
import com.netease.android.cloudgame.gaming.view.notify.NotifyDialogView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import acg.fragment.AcgFragment;
import ali.acg.runtime.AcgRuntime;
import app.cloud.game.core.ui.dialog.CommonDialog;
import app.fragment.host.FragmentHostActivity;
import app.plugin.util2.CommonUtils;
import app.push.session.LoginSessionStore;
import stub.server.ApiServer;
import stub.server.ConfigRoutes;
import stub.signin.SignIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MobileMenuTest {
    /**
     * Set by each play() call, so they are null until a test has called play.
     */
    private FragmentHostActivity activity;
    private AcgRuntime runtime;
    private MobileMenu menu;

    @After
    public void tearDown() {
        // Drops the "mini" offer that play() put, so one test's offer does not reach the next.
        ConfigRoutes.VALUES.clear();
    }

    @Before
    public void setUp() {
        ApiServer.start();
        // Forgets requests recorded by earlier tests, so saw() and the call checks see only this
        // test's traffic.
        ApiServer.clearCalls();
        Bundle session = new Bundle();
        session.putString("UID", "u1");
        // The token is derived from the user id, so ballOpensMenuWithUserInfoStatsAndQuality can
        // rebuild the expected Bearer header from the same call.
        session.putString("TOKEN", SignIn.tokenFor("u1"));
        LoginSessionStore.getInstance().saveSession(session);
    }

    private void play(String game, int transport, boolean offerFullGame) throws Exception {
        // true offers the fixed package com.example.fullgame; false passes "", meaning no full
        // game.
        play(game, transport, offerFullGame ? "com.example.fullgame" : "");
    }

    /** Opens the game on the game screen (as GameLauncher does) on the given network, offering that full game ("" none). */
    private void play(String game, int transport, String fullGame) throws Exception {
        // Put before the screen opens, so the menu's own config fetch already finds the offer.
        ConfigRoutes.VALUES.put("mini", Collections.<String, Object>singletonMap("apk_package", fullGame));
        activity = Robolectric.buildActivity(FragmentHostActivity.class).setup().get();
        // Needs the activity's ConnectivityManager, and comes before the fragment is shown, so the
        // menu sees this transport from its start.
        network(transport);
        RuntimeRequest request = new RuntimeRequest();
        request.gameCode = game;
        request.quality = "high";
        Bundle args = new Bundle();
        args.putSerializable("PARAM", request);
        AcgFragment fragment = new AcgFragment();
        fragment.setArguments(args);
        activity.switchFragment(fragment);
        // Runs the pending fragment transaction, so fragment.runtime and fragment.menu are set
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        runtime = fragment.runtime;
        menu = fragment.menu;
        waitFor(() -> runtime.started);
    }

    private void network(int transport) {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // A fresh capabilities object carrying just the one transport added below, bound to the
        // current active network.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 250 rounds of 20 ms real sleep, for background threads, plus 100 ms of
        // main-looper time, for posted and delayed callbacks. That is about 5 s of real time and
        // 25 s of looper time before the final check fails.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("condition not reached", condition.call());
    }

    private static boolean saw(String method, String path) {
        // Exact match on both method and path against every call recorded since setUp.
        return ApiServer.calls().stream().anyMatch(c -> c.method.equals(method) && c.path.equals(path));
    }

    /** The dialog on screen that has a button with this text. */
    private static Dialog dialogWith(String button) throws Exception {
        // A one-slot array lets the lambda store its match; if several showing dialogs have the
        // button, the last one found wins.
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && find(d.getWindow().getDecorView(), button) != null) found[0] = d;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void click(Dialog dialog, String text) {
        View button = find(dialog.getWindow().getDecorView(), text);
        // Fails with the button's text instead of a NullPointerException on performClick.
        assertNotNull("no button " + text, button);
        button.performClick();
    }

    /**
     * Depth-first search for the first Button whose text equals the given string; contentEquals
     * compares it against the CharSequence, and the result is null when nothing matches.
     */
    private static View find(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private String text(int id) {
        // findViewById gives null for an id outside menuView, which would make getText throw.
        return ((TextView) menu.menuView.findViewById(id)).getText().toString();
    }

    @Test
    public void ballOpensMenuWithUserInfoStatsAndQuality() throws Exception {
        play("g1", NetworkCapabilities.TRANSPORT_WIFI, false);
        // Before any click, the ball shows and the panel is hidden; each click on the ball or on
        // close swaps the two.
        assertEquals(View.VISIBLE, menu.floatingHandler.ball.getVisibility());
        assertEquals(View.GONE, menu.menuView.getVisibility());

        menu.floatingHandler.ball.performClick();
        assertEquals(View.VISIBLE, menu.menuView.getVisibility());
        assertEquals(View.GONE, menu.floatingHandler.ball.getVisibility());
        // the user's data of /api/v2/users/@me (AccountRoutes: 3600 s free, nothing paid)
        waitFor(() -> !text(R.id.gaming_menu_free_time_value).isEmpty());
        assertTrue(ApiServer.calls().stream().anyMatch(c -> c.path.equals("/api/v2/users/@me")
                && ("Bearer " + SignIn.tokenFor("u1")).equals(c.headers.get("Authorization"))));
        // 3600 s of free time reads as 1 hour and 0 minutes: 3600 / 3600 = 1, remainder 0.
        assertEquals("1h0min", text(R.id.gaming_menu_free_time_value));
        assertEquals("账号", text(R.id.gaming_menu_account));
        assertEquals(View.GONE, menu.userPanel.timePanel.getVisibility());
        // The label for the "high" quality that play() requested.
        assertEquals("高清", menu.qualityView.getText().toString());
        // the stream's stats reach the panel while it is open
        waitFor(() -> !text(R.id.gaming_menu_delay).isEmpty());

        menu.menuView.findViewById(R.id.gaming_menu_close).performClick();
        assertEquals(View.GONE, menu.menuView.getVisibility());
        assertEquals(View.VISIBLE, menu.floatingHandler.ball.getVisibility());
    }

    @Test
    public void qualityViewSwitchesToTheNextQuality() throws Exception {
        play("g1", NetworkCapabilities.TRANSPORT_WIFI, false);
        menu.floatingHandler.ball.performClick();
        menu.qualityView.performClick();
        // after "high" comes "bluray", the ticket's fourth bitrate
        assertEquals(Integer.valueOf(5000),
                com.alibaba.cloudgame.ACGGamePaaSService.getInteractManager().gamingConfig.getInteger("bitrate"));
        waitFor(() -> "蓝光".contentEquals(menu.qualityView.getText()));
    }

    @Test
    public void ballShowsTheTrialTimeLeftOfTheGame() throws Exception {
        play("g1", NetworkCapabilities.TRANSPORT_WIFI, false);
        menu.floatingHandler.ball.performClick();
        // the game's daily trial (MenuRoutes: 1800 s) for the session's user, beside the user's data
        waitFor(() -> saw("GET", "/api/v2/users/@me/games-trial/g1") && !text(R.id.gaming_menu_free_time_value).isEmpty());
        // 1800 s of daily trial shows as 30 minutes: 1800 / 60 = 30.
        assertEquals("本日剩余限免:30分钟", text(R.id.gaming_menu_free_time_text));
        assertEquals(View.VISIBLE, menu.userPanel.freeTimeText.getVisibility());
    }

    @Test
    public void switchesShowOverlaySetHighFpsAndHideBall() throws Exception {
        play("g1", NetworkCapabilities.TRANSPORT_WIFI, false);
        menu.floatingHandler.ball.performClick();
        NotifyDialogView overlay = null;
        // The overlay is found by type among the container's children; if there were several, the
        // last would be kept.
        for (int i = 0; i < menu.container.getChildCount(); i++) {
            if (menu.container.getChildAt(i) instanceof NotifyDialogView) {
                overlay = (NotifyDialogView) menu.container.getChildAt(i);
            }
        }
        assertNotNull(overlay);
        assertEquals(View.GONE, overlay.getVisibility());
        menu.downloadHandler.netSwitch.performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        NotifyDialogView shown = overlay;
        waitFor(() -> shown.getText().length() > 0);

        menu.downloadHandler.fpsSwitch.performClick();
        // The switch disables itself while its request is pending, so waiting for it to be enabled
        // again means the request has ended.
        assertFalse(menu.downloadHandler.fpsSwitch.isEnabled());
        waitFor(() -> menu.downloadHandler.fpsSwitch.isEnabled());
        assertTrue(ApiServer.calls().stream().anyMatch(c -> c.method.equals("POST")
                && c.path.equals("/api/v2/client_data_transparent_transmission/g1")
                && c.body.contains("\"op\":\"change_fps\"") && c.body.contains("\"fps\":\"high\"")));
        assertTrue(CommonUtils.isHighFps(activity));
        assertTrue(menu.downloadHandler.fpsSwitch.checked);

        menu.downloadHandler.ballSwitch.performClick();
        assertTrue(CommonUtils.isMobileHideFloatingBall(activity));
        // Hiding the ball stores the setting and dims the ball to 0.3 alpha instead of removing
        // it.
        assertEquals(0.3f, menu.floatingHandler.ball.getAlpha(), 0.001f);
    }

    @Test
    public void highFpsFailureTurnsTheSwitchBack() throws Exception {
        play("down", NetworkCapabilities.TRANSPORT_WIFI, false);
        // Registered after play, so the 500 reply hits the fps request made from the menu.
        ApiServer.route("POST", "/api/v2/client_data_transparent_transmission/down",
                call -> ApiServer.Reply.status(500, "{\"code\":500,\"errmsg\":\"down\"}"));
        menu.floatingHandler.ball.performClick();
        menu.downloadHandler.fpsSwitch.performClick();
        waitFor(() -> menu.downloadHandler.fpsSwitch.isEnabled());
        // On failure, both the switch and the stored high-fps setting stay off.
        assertFalse(menu.downloadHandler.fpsSwitch.checked);
        assertFalse(CommonUtils.isHighFps(activity));
    }

    @Test
    public void exitConfirmEndsTheGameAndClosesTheScreen() throws Exception {
        play("g1", NetworkCapabilities.TRANSPORT_WIFI, false);
        menu.floatingHandler.ball.performClick();
        menu.menuView.findViewById(R.id.gaming_menu_exit).performClick();
        // The exit button closes the panel before its confirm dialog is shown.
        assertEquals(View.GONE, menu.menuView.getVisibility());
        click(dialogWith("确定"), "确定");
        waitFor(() -> activity.isFinishing());
        // Confirming ends the session with a DELETE of the user's playing record for g1.
        assertTrue(saw("DELETE", "/api/v2/users/@me/games-playing/g1"));
    }

    @Test
    public void downloadStartsByItselfOnWifi() throws Exception {
        play("g1", NetworkCapabilities.TRANSPORT_WIFI, true);
        MobileMenu.DownloadHandler handler = menu.downloadHandler;
        // No click is made: on Wi-Fi the offered download starts and finishes by itself.
        waitFor(() -> handler.downloadStatus == MobileMenu.DownloadHandler.DOWNLOADSTATUS_COMPLETED);
        // the offer came through the menu's own config fetch
        assertTrue(saw("GET", "/api/v2/config"));
        // The whole file is on disk: 1 << 20 = 1048576 bytes.
        assertEquals(1 << 20, new File(handler.downloader.getFilePath()).length());
        assertEquals(activity.getString(R.string.common_upgrade_click_install),
                handler.downloadButton.getText().toString());
        // the finished download offers to install
        assertNotNull(dialogWith(activity.getString(R.string.gaming_download_install_now)));
    }

    @Test
    public void downloadOnMobileDataWaitsForTheConfirm() throws Exception {
        play("g1", NetworkCapabilities.TRANSPORT_CELLULAR, true);
        MobileMenu.DownloadHandler handler = menu.downloadHandler;
        waitFor(() -> handler.downloadStatus == MobileMenu.DownloadHandler.DOWNLOADSTATUS_PREPARED);
        // An extra 200 ms of real time and a looper run show the download has not started on its
        // own over mobile data.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MobileMenu.DownloadHandler.DOWNLOADSTATUS_PREPARED, handler.downloadStatus);
        assertEquals(0, handler.downloader.getDownloadedBytes());

        menu.floatingHandler.ball.performClick();
        handler.downloadButton.performClick();
        Dialog dialog = dialogWith("确定");
        // startsWith lets the message carry more text after the mobile-data prompt.
        assertTrue(dialog instanceof CommonDialog && ((CommonDialog) dialog).message.toString()
                .startsWith(activity.getString(R.string.gaming_download_by_mobile_data_prompt)));
        click(dialog, "确定");
        waitFor(() -> handler.downloadStatus == MobileMenu.DownloadHandler.DOWNLOADSTATUS_COMPLETED);
        // Confirming records that the user started the download, which
        // downloadOfUnknownSizeKeepsItsProgressInRange sets up beforehand.
        assertTrue(CommonUtils.getMiniPrefs().getBoolean("user_started", false));
    }

    @Test
    public void downloadOfUnknownSizeKeepsItsProgressInRange() throws Exception {
        // the size is not learnt before the download: a plain GET of the file is refused, and a
        // Range request gets the whole file (200) with its length
        byte[] file = new byte[1 << 20];
        // A GET without a Range header gets 404, and one with any Range header gets the whole 1
        // MiB with status 200.
        ApiServer.route("GET", "/download/com.example.nosize.apk", call -> call.headers.get("Range") == null
                ? ApiServer.Reply.status(404, "") : ApiServer.Reply.bytes(file, "application/vnd.android.package-archive"));
        // started before by the user: 1000 bytes came
        CommonUtils.getMiniPrefs().edit().putBoolean("user_started", true).apply();
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "game_download");
        dir.mkdirs();
        // Leftover part file in files/game_download, named after the package with ".apk.part".
        Files.write(new File(dir, "com.example.nosize.apk.part").toPath(), new byte[1000]);
        play("g1", NetworkCapabilities.TRANSPORT_CELLULAR, "com.example.nosize");
        MobileMenu.DownloadHandler handler = menu.downloadHandler;
        waitFor(() -> handler.downloadStatus == MobileMenu.DownloadHandler.DOWNLOADSTATUS_PREPARED);
        // Before any total is known, the 1000 resumed bytes show as paused at 99%, a value inside
        // 0 to 100.
        assertEquals("已暂停99%", handler.progressText.getText().toString());

        menu.floatingHandler.ball.performClick();
        handler.downloadButton.performClick();
        click(dialogWith("确定"), "确定");
        waitFor(() -> handler.downloadStatus == MobileMenu.DownloadHandler.DOWNLOADSTATUS_COMPLETED);
        // measured against the download's own total (1 MiB)
        assertEquals(100, handler.progressBar.getProgress());
    }

    @Test
    public void downloadPausedByTheUserStaysPausedBackOnWifi() throws Exception {
        // the file's server holds its answer to the download (the second GET, after the size's)
        byte[] file = new byte[1 << 20];
        AtomicInteger asked = new AtomicInteger();
        CountDownLatch letGo = new CountDownLatch(1);
        // The first GET is answered at once; every later one waits up to 10 s on the latch, which
        // keeps the download in progress long enough to pause it.
        ApiServer.route("GET", "/download/com.example.held.apk", call -> {
            if (asked.getAndIncrement() > 0) letGo.await(10, TimeUnit.SECONDS);
            return ApiServer.Reply.bytes(file, "application/vnd.android.package-archive");
        });
        play("g1", NetworkCapabilities.TRANSPORT_CELLULAR, "com.example.held");
        MobileMenu.DownloadHandler handler = menu.downloadHandler;
        waitFor(() -> handler.downloadStatus == MobileMenu.DownloadHandler.DOWNLOADSTATUS_PREPARED);
        menu.floatingHandler.ball.performClick();
        handler.downloadButton.performClick();
        click(dialogWith("确定"), "确定");
        waitFor(() -> handler.downloadStatus == MobileMenu.DownloadHandler.DOWNLOADSTATUS_PROGRESSING);
        // the user pauses it
        handler.downloadButton.performClick();
        // The held reply is released only after the pause click, so it cannot finish the download
        // first.
        letGo.countDown();
        waitFor(() -> handler.downloadStatus == MobileMenu.DownloadHandler.DOWNLOADSTATUS_PAUSE);

        network(NetworkCapabilities.TRANSPORT_WIFI);
        // The handler's network hook is called directly right after Wi-Fi is faked.
        handler.onNetworkChanged();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // After 200 ms and a looper run, the download is still paused: a user pause is not resumed
        // by Wi-Fi, unlike the automatic start in downloadStartsByItselfOnWifi.
        assertEquals(MobileMenu.DownloadHandler.DOWNLOADSTATUS_PAUSE, handler.downloadStatus);
    }
}
