/*
 * Robolectric tests that drive the cloud-game runtime end to end. Each test starts the stub API
 * server, launches FragmentHostActivity with a game code and waits for AcgRuntime to start. It
 * then acts through the stubbed ACGGamePaaSService, pushed server messages or dialog buttons, and
 * checks server calls, SDK state, dialogs and reports. The helpers poll the main looper because
 * responses arrive from worker threads. Static stub state is reset around each test so one test
 * cannot affect the next.
 */
package ali.acg.runtime;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alibaba.cloudgame.ACGGamePaaSService;
import com.alibaba.cloudgame.service.plugin_protocol.CGRemteBusNotifyType;
import com.netease.android.cloud.push.data.ResponseExitPlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import acg.fragment.AcgFragment;
import app.cloud.game.core.plugin.service.api.AliPaaSManager;
import app.cloud.game.core.ui.dialog.CommonDialog;
import app.config.LocalPrefs;
import app.config.RemoteConfig;
import app.event.EventBusProvider;
import app.fragment.host.FragmentHostActivity;
import app.gaming.runtime.GamingStatsReporter;
import stub.server.ApiServer;
import stub.server.ConfigRoutes;
import stub.server.GameRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AcgRuntimeTest {
    /**
     * Set only by launch; it stays null when a test builds its activity another way, and tearDown
     * then skips the lifecycle teardown.
     */
    private ActivityController<FragmentHostActivity> controller;
    private FragmentHostActivity activity;
    /**
     * The runtime inside the AcgFragment the host made current; tests read it directly to inspect
     * its ticket, request and playing id.
     */
    private AcgRuntime runtime;

    @Before
    public void setUp() {
        ApiServer.start();
        // Clearing the call log lets sawCall and the call counts see only this test's requests.
        ApiServer.clearCalls();
        // A value of 0 lets ticket requests succeed; only the ticket-failure test sets a different
        // code.
        GameRoutes.ticketError = 0;
        // Clears the recorded dialogs so getLatestDialog cannot return one left over from an
        // earlier test.
        ShadowDialog.reset();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        GameRoutes.ticketError = 0;
        // Config values a test put in, such as screenshot game codes, would otherwise reach later
        // launches.
        ConfigRoutes.VALUES.clear();
    }

    private void launch(String game) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentHostActivity.class);
        intent.putExtra("GAME_CODE", game);
        intent.putExtra("QUALITY", "high");
        // setup() drives the activity through create, start and resume, so the game fragment and
        // its runtime exist when the next lines run.
        controller = Robolectric.buildActivity(FragmentHostActivity.class, intent).setup();
        activity = controller.get();
        runtime = ((AcgFragment) activity.currentGameFragment).runtime;
    }

    private void launchAndStart(String game) throws Exception {
        launch(game);
        // Idling first runs the work the launch posted; only then does the polling for
        // runtime.started begin.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> runtime.started);
    }

    /** Runs the main looper (and lets worker threads answer) until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Runs at most 200 rounds of 20 ms, about 4 s of real time, before the final assert fails
        // with "condition not reached".
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not reached", condition.call());
    }

    private static void advance(int seconds) {
        // idleFor moves the looper's virtual clock, so delayed tasks such as polls or batched
        // reports run without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static CommonDialog shownDialog() throws Exception {
        // Only the newest dialog counts, and it must be a CommonDialog that is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog && ShadowDialog.getLatestDialog().isShowing());
        return (CommonDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, CharSequence text) {
        View button = find(dialog.getWindow().getDecorView(), text.toString());
        assertNotNull("no button " + text, button);
        button.performClick();
    }

    /**
     * Depth-first search of the view tree that returns the first Button whose text equals the
     * given text, or null if there is none.
     */
    private static View find(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean sawCall(String method, String path) {
        // Matches the method and the exact path against every call the stub server recorded since
        // setUp.
        return ApiServer.calls().stream().anyMatch(c -> c.method.equals(method) && c.path.equals(path));
    }

    @Test
    public void playPathFromLaunchToStarted() throws Exception {
        launchAndStart("g1");
        assertTrue(ApiServer.calls().stream().anyMatch(c -> c.path.equals("/api/v2/ali-params")));
        ACGGamePaaSService.ACGCoreManager core = ACGGamePaaSService.getCoreManager();
        // The ticket fetched from ali-params must be what the SDK was prepared with: token, game
        // id, session and access key.
        assertEquals(runtime.ticket.userToken, core.prepared.token);
        assertEquals(runtime.ticket.gameId, core.prepared.mixGameId);
        assertEquals(runtime.ticket.gameSession, ACGGamePaaSService.getInteractManager().getGameSession());
        assertEquals(runtime.ticket.accessKeyId, core.appKey);
        // the placeholder stream is in the play view, and the game got the start message (ncg_type 6)
        assertTrue(runtime.playView.getChildCount() > 0);
        assertTrue(ACGGamePaaSService.getInteractManager().toGame.contains("{\"ncg_type\":6}"));
        assertEquals("g1", runtime.ticket.gameId);
        // the quality of the request reached the SDK: "high" is the third default bitrate
        assertEquals(Integer.valueOf(3000), ACGGamePaaSService.getInteractManager().gamingConfig.getInteger("bitrate"));
        // a key pressed on the screen reaches the focused play view, which sends it to the game
        int sent = ACGGamePaaSService.getControllerManager().sentInputs;
        // dispatchKeyEvent returns true when the key was handled, and the SDK stub's input counter
        // must rise by exactly one.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        assertEquals(sent + 1, ACGGamePaaSService.getControllerManager().sentInputs);
        // a quality switch sets the ticket's bitrate of that quality
        final boolean[] answered = new boolean[1];
        // The callback runs before setQuality returns, so answered is already true on the next
        // line.
        runtime.setQuality("low", result -> answered[0] = true);
        assertTrue(answered[0]);
        assertEquals(Integer.valueOf(800), ACGGamePaaSService.getInteractManager().gamingConfig.getInteger("bitrate"));
        // the automatic quality turns the adaptive bitrate on, though the ticket has it off
        runtime.setQuality("auto", null);
        assertEquals(1, ACGGamePaaSService.getInteractManager().gamingConfig.getIntValue("bitrateSelfAdaption"));
    }

    @Test
    public void backAsksAndQuitEndsTheGameOnTheServer() throws Exception {
        launchAndStart("g2");
        activity.onBackPressed();
        CommonDialog dialog = shownDialog();
        // The positive button confirms the quit; the test then waits for both the DELETE of the
        // playing game and the activity's finish.
        click(dialog, dialog.positiveText);
        waitFor(() -> sawCall("DELETE", "/api/v2/users/@me/games-playing/g2"));
        waitFor(activity::isFinishing);
    }

    @Test
    public void quitOnAServerThatFailsIsRepeatedTwiceAtMost() throws Exception {
        launchAndStart("g14");
        // The route is replaced only after the start, so only the quit's DELETE receives a 503.
        ApiServer.route("DELETE", "/api/v2/users/@me/games-playing/g14", call -> ApiServer.Reply.status(503, "{}"));
        activity.onBackPressed();
        CommonDialog dialog = shownDialog();
        click(dialog, dialog.positiveText);
        waitFor(activity::isFinishing);
        // Three calls are awaited: the first quit and its two repeats.
        waitFor(() -> ApiServer.calls().stream().filter(c -> c.path.endsWith("/games-playing/g14")).count() >= 3);
        // About half a second more of real time and looper runs gives a fourth call the chance to
        // appear before the exact count is checked.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, ApiServer.calls().stream().filter(c -> c.path.endsWith("/games-playing/g14")).count());
    }

    @Test
    public void ticketFailureShowsItsCodedQuitDialog() throws Exception {
        GameRoutes.ticketError = 9002;
        launch("g3");
        CommonDialog dialog = shownDialog();
        assertTrue(String.valueOf(dialog.message), dialog.message.toString().contains("790009002"));
        // ali-params is requested three times before the dialog appears, so under this error the
        // ticket fetch is tried three times in all.
        assertEquals(3, ApiServer.calls().stream().filter(c -> c.path.equals("/api/v2/ali-params")).count());
    }

    @Test
    public void emptyPlayIdQuitsAfterTheFirstPoll() throws Exception {
        launchAndStart("g4");
        // the play ends on the server: the first poll, 60 s after the start, finds no play id
        runtime.quitGameOnServer(runtime.request, null);
        waitFor(() -> sawCall("DELETE", "/api/v2/users/@me/games-playing/g4"));
        // Dialogs left by the quit are cleared so shownDialog waits for the one the poll produces.
        ShadowDialog.reset();
        advance(60);
        CommonDialog dialog = shownDialog();
        assertTrue(dialog.message.toString().contains("790000102"));
    }

    @Test
    public void firstDisconnectReconnectsSecondQuits() throws Exception {
        launchAndStart("g5");
        ShadowDialog.reset();
        ACGGamePaaSService.Cloud.disconnect();
        // After the first disconnect and one second of virtual time, no dialog may exist: the
        // runtime reconnects without asking the user.
        advance(1);
        assertNull(ShadowDialog.getLatestDialog());
        // A second disconnect ends in a quit dialog that carries the coded number checked below.
        ACGGamePaaSService.Cloud.disconnect();
        CommonDialog dialog = shownDialog();
        assertTrue(dialog.message.toString().contains("2201012"));
    }

    @Test
    public void gameMessagesReachTheLoginBridgeAndItsAnswerTheGame() throws Exception {
        launchAndStart("g7");
        String hello = Base64.encodeToString("hello".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // Game-to-app messages carry a Base64 payload under ncg_type -1; the bridge answers with
        // "unsupported: " plus the text, also in Base64, and the test waits for that exact JSON on
        // the game side.
        ACGGamePaaSService.Cloud.sendToApp("{\"ncg_type\":-1,\"data\":\"" + hello + "\"}");
        String answer = "{\"ncg_type\":-1,\"data\":\""
                + Base64.encodeToString("unsupported: hello".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "\"}";
        waitFor(() -> ACGGamePaaSService.getInteractManager().toGame.contains(answer));

        // a sign-in the user still needs: the game ends on the server first, then the sign-in runs
        AliPaaSManager.signedIn = false;
        String login = Base64.encodeToString("login".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        ACGGamePaaSService.Cloud.sendToApp("{\"ncg_type\":-1,\"data\":\"" + login + "\"}");
        // signedIn turning true shows the sign-in ran; by then the DELETE for the game must
        // already be recorded.
        waitFor(() -> AliPaaSManager.signedIn);
        assertTrue(sawCall("DELETE", "/api/v2/users/@me/games-playing/g7"));
    }

    @Test
    public void cameraRequestAsksTheUser() throws Exception {
        launchAndStart("g8");
        ACGGamePaaSService.Cloud.notifyUser(CGRemteBusNotifyType.TYPE_OPEN_CAMERA, "camera");
        CommonDialog dialog = shownDialog();
        // An open-camera request from the game shows a dialog, and choosing the negative button
        // must answer the cloud with false.
        click(dialog, dialog.negativeText);
        assertFalse(ACGGamePaaSService.Cloud.lastAnswer);
    }

    @Test
    public void screenshotIsSavedAfterStorageConsent() throws Exception {
        ConfigRoutes.VALUES.put("screenshot", Collections.singletonMap("game_codes", "g9"));
        launchAndStart("g9");
        // The remote config lists g9 for screenshots, and the test waits until the app's local
        // store holds it before the game asks for a picture.
        waitFor(() -> app.config.LocalStore.screenShotGameCodes.contains("g9"));
        ACGGamePaaSService.Cloud.notifyUser(CGRemteBusNotifyType.TYPE_SAVE_PIC, "pic");
        CommonDialog dialog = shownDialog();
        // The positive button gives storage consent; the save toast is then awaited, and exactly
        // one file must be in the app's pictures folder.
        click(dialog, dialog.positiveText);
        waitFor(() -> "截图已保存".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, activity.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES).list().length);
    }

    @Test
    public void kickedPushBeforeStartIsAStartFailure() throws Exception {
        // Built without launch, so controller stays null and no game starts; the runtime is
        // attached by hand and given a playing id so the push matches it.
        activity = Robolectric.buildActivity(FragmentHostActivity.class).setup().get();
        AcgRuntime early = new AcgRuntime();
        early.attach(activity, null);
        early.playingId = "p-early";
        ResponseExitPlay push = new ResponseExitPlay();
        push.playId = "p-early";
        push.kickCode = 790000101;
        // A kick push for the current play that arrives before the start is shown as a start
        // failure, with its own coded number instead of the kick code.
        EventBusProvider.bus.post("on_exit_play", push);
        assertTrue(shownDialog().message.toString().contains("790000105"));
        // Destroyed by hand, since tearDown only handles activities built by launch.
        early.destroy();
    }

    @Test
    public void kickedPushAfterStartOnlyReportsTheKick() throws Exception {
        launchAndStart("g10");
        // Clearing the reports lets the wait below see only reports caused by this push.
        ConfigRoutes.REPORTS.clear();
        // The push names the runtime's current playId, so it applies to this play.
        ApiServer.push("{\"cmd\":\"on_exit_play\",\"data\":{\"playId\":\"" + runtime.playingId + "\",\"kickCode\":790000101}}");
        // exited on another device: reported; no quit dialog, and the game stays on screen
        waitFor(() -> ConfigRoutes.REPORTS.stream().anyMatch(r -> r.contains("790000101")));
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
        assertTrue(activity.getVisibleGameFragment() instanceof AcgFragment);
    }

    @Test
    public void freeTimeUsedUpShowsTheServerMessageAndQuits() throws Exception {
        launchAndStart("g11");
        // A run-out-of-time push with no data; the dialog's message must name the game code before
        // the quit is confirmed.
        ApiServer.push("{\"cmd\":\"on_run_out_time_exit\"}");
        CommonDialog dialog = shownDialog();
        assertTrue(dialog.message.toString().contains("游戏 g11 的免费时长"));
        click(dialog, dialog.positiveText);
        waitFor(() -> sawCall("DELETE", "/api/v2/users/@me/games-playing/g11"));
        waitFor(activity::isFinishing);
    }

    @Test
    public void streamStatsReachTheOverlayAndAreReportedInBatches() throws Exception {
        launchAndStart("g12");
        final String[] summary = new String[1];
        // The listener is added after the start, and one second of virtual time delivers the next
        // stats summary.
        runtime.getRtcReporter().addListener(stats -> summary[0] = stats.getSummary());
        advance(1);
        assertTrue(summary[0], summary[0].contains("fps: 30") && summary[0].contains("bitrate: 3000"));
        // stats that are not JSON give the empty summary
        runtime.onPaaSEvent(2, 2809000, "", "onInfo", null);
        // advance(0) runs only the tasks already due, which is enough to deliver the empty
        // summary.
        advance(0);
        assertEquals("", summary[0]);
        ConfigRoutes.REPORTS.clear();
        // Two minutes of virtual time are enough for a batched stats report to be sent.
        advance(120);
        waitFor(() -> ConfigRoutes.REPORTS.stream().anyMatch(r -> r.contains("\"event\":\"stats\"")));
    }

    @Test
    public void weakNetworkStopsTheFullGameDownload() throws Exception {
        launchAndStart("g13");
        // Before the lossy stats are fed in, the test sets 600 s of total play time, turns the
        // download switch on and fakes a Wi-Fi network.
        LocalPrefs.INSTANCE.putInt("total_play_time_sec", 600);
        RemoteConfig.INSTANCE.putBoolean("mini", "download_office_switch", true);
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        String lossy = "{\"netWorkDelay\":\"20\",\"packetLossRate\":\"10\",\"fps\":\"30\",\"bitrate\":\"3000\"}";
        // Six stats events in a row, each with 10% packet loss and 20 ms delay, must leave
        // download_stopped set to true.
        for (int i = 0; i < 6; i++) {
            runtime.onPaaSEvent(2, 2809000, lossy, "onInfo", null);
            advance(0);
        }
        assertTrue(RemoteConfig.INSTANCE.getBoolean("mini", "download_stopped", false));
    }
}
