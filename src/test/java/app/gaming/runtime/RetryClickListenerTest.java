package app.gaming.runtime;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.gaming.event.EventRouter;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RetryClickListenerTest {
    @Test
    public void retryButtonAsksTheRouterToReconnect() {
        EventRouter router = new EventRouter();
        List<Object> retries = new ArrayList<>();
        router.addListener("retry", (action, data) -> retries.add(data));

        new RetryClickListener(new GamingHost(router)).onClick(new View(RuntimeEnvironment.getApplication()));

        assertEquals(1, retries.size());
        assertEquals(true, retries.get(0));
    }
}
