package app.gaming.idle;

import android.os.Looper;

import com.netease.android.cloudgame.gaming.idle.UserIdleHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import stub.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserIdleHandlerTest {
    @Test
    public void idleAnswerReachesTheHandler() throws Exception {
        ApiServer.start();
        AtomicInteger idle = new AtomicInteger();
        UserIdleHandler handler = new UserIdleHandler(idle::incrementAndGet);
        handler.lastInputTime = System.currentTimeMillis() - 400_000;

        handler.check("g1");
        for (int i = 0; i < 100 && idle.get() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, idle.get());
        assertTrue(handler.detected);
    }
}
