/*
 * Drives the idle-player check end to end. A FragmentHostActivity is started for the game code
 * idle_game, the local ApiServer answers its requests, and the main looper is advanced in virtual
 * time. Setup waits until the runtime reports started, so each test begins with polling already
 * under way, and teardown takes the activity through pause, stop and destroy. The tests count
 * requests to the idle-check path and inspect the latest dialog to tell whether the player was
 * judged idle.
 */
package app.gaming.idle;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import acg.fragment.AcgFragment;
import ali.acg.runtime.AcgRuntime;
import app.cloud.game.core.ui.dialog.CommonDialog;
import app.fragment.host.FragmentHostActivity;
import stub.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserIdleHandlerTest {
    private ActivityController<FragmentHostActivity> game;
    private AcgRuntime runtime;

    @Before
    public void startGame() throws Exception {
        ApiServer.start();
        // Without this, calls recorded by an earlier test would be counted by idleChecks.
        ApiServer.clearCalls();
        // ShadowDialog keeps static state, so resetting it stops a dialog from an earlier test
        // from satisfying quitDialogShown.
        ShadowDialog.reset();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentHostActivity.class);
        intent.putExtra("GAME_CODE", "idle_game");
        game = Robolectric.buildActivity(FragmentHostActivity.class, intent).setup();
        // The runtime is read from the fragment the host created for the intent, which the test
        // expects to be an AcgFragment.
        runtime = ((AcgFragment) game.get().currentGameFragment).runtime;
        settle(0, () -> runtime.started);
    }

    @After
    public void endGame() {
        game.pause().stop().destroy();
    }

    /** Lets the seconds pass on the main looper, then lets the local server answer until done holds. */
    private static void settle(int seconds, java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Virtual time moves first, in one step. Then up to 100 rounds of a 20 ms real sleep,
        // about 2 seconds in all, give the server thread time to reply before the looper runs the
        // callbacks. If done never holds, the method returns silently and the caller's asserts
        // report the failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static long idleChecks() {
        return ApiServer.calls().stream().filter(c -> c.path.equals("/api/v2/gaming/idle-check")).count();
    }

    private static boolean quitDialogShown() {
        return ShadowDialog.getLatestDialog() instanceof CommonDialog && ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void idlePlayerGetsTheCodedQuitDialogAtTheSecondPoll() throws Exception {
        // After 60 seconds exactly one idle-check has gone out, and the first answer alone shows
        // no dialog.
        settle(60, () -> idleChecks() == 1);
        assertFalse(quitDialogShown());
        // Another 300 seconds bring the second poll; only after it does the quit dialog appear,
        // with the expected code in its message.
        settle(300, UserIdleHandlerTest::quitDialogShown);
        assertEquals(2, idleChecks());
        assertTrue(runtime.getIdleHandler().detected);
        assertTrue(((CommonDialog) ShadowDialog.getLatestDialog()).message.toString().contains("790000103"));
    }

    @Test
    public void inputOnThePlayViewKeepsTheGame() throws Exception {
        settle(300, () -> idleChecks() == 1);
        long now = SystemClock.uptimeMillis();
        // A touch on the play view between the first and second poll counts as player input.
        runtime.playView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        settle(60, () -> idleChecks() == 2);
        // The extra real sleep and idle give a late third request or a dialog the chance to appear
        // before the counts are checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, idleChecks());
        assertFalse(runtime.getIdleHandler().detected);
        assertFalse(quitDialogShown());
    }
}
