/*
 * Tests GamingStatsReporter in two ways. The first test wires the reporter to a streaming
 * RtcClient inside a FragmentHostActivity and runs real time and the main looper until a stats row
 * is queued. It then checks the on-screen delay text, and checks that stop() sends the queued rows
 * to the local ApiServer. The second test feeds NetStatsItem samples straight into the weak-net
 * detector and counts the NetPoorEvent posts on the shared event bus.
 */
package app.gaming.runtime;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.android.cloudgame.gaming.core.RuntimeRequest;
import com.netease.android.cloudgame.gaming.view.notify.NetPoorHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.event.EventBusProvider;
import app.event.EventSubscribe;
import app.fragment.host.FragmentHostActivity;
import rtc.client.RtcClient;
import rtc.client.RtcClientTest;
import stub.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GamingStatsReporterTest {
    @Test
    public void frameStatsReachOverlayAndReports() throws Exception {
        ApiServer.start();
        FragmentHostActivity activity = Robolectric.buildActivity(FragmentHostActivity.class).setup().get();
        RtcClient client = RtcClientTest.streamingClient(activity);
        // Answering the fixed offer starts the stream, which gives the reporter frame statistics
        // to sample.
        assertNotNull(RtcClientTest.answer(client, RtcClientTest.OFFER));
        // The overlay is added to the same parent as the render view, the way the delay text sits
        // on the game screen.
        TextView overlay = new TextView(activity);
        ((ViewGroup) ((View) client.renderView).getParent()).addView(overlay);
        RuntimeRequest request = new RuntimeRequest();
        request.gameCode = "g1";
        request.regionName = "local";
        GamingStatsReporter reporter = new GamingStatsReporter();
        // This listener is the only path from the reporter to the overlay text.
        reporter.addListener(display -> display.showServerDelay(request, overlay));

        reporter.start(request, client);
        // Each round, up to 100 of them, sleeps for real and also advances the looper by 50 ms.
        // Stats arrive from the RTC side, while the reporter's callbacks run on the main looper.
        for (int i = 0; i < 100 && reporter.pendingReports.length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }

        // Passing the text as the message shows the actual value when it fails the pattern, which
        // expects the region name from the request and a delay in whole milliseconds.
        assertTrue(overlay.getText().toString(), overlay.getText().toString().matches("服务器:local 延时:\\d+ms"));
        JSONObject row = reporter.pendingReports.getJSONObject(0);
        assertEquals("1920x1080", row.getString("video_res"));
        assertEquals("g1", row.getString("game_code"));
        assertTrue(row.getLong("fps_received") > 0);

        // Clearing the calls before stop() means a matching request found afterwards was sent by
        // stop().
        ApiServer.clearCalls();
        reporter.stop();
        // the push channel's polls may come first
        for (int i = 0; i < 100 && ApiServer.calls().stream().noneMatch(c -> c.body.contains("\"video_res\":\"1920x1080\"")); i++) {
            // Sleeps in 20 ms steps, about 2 seconds at most, until a request body carries the
            // row's resolution, so unrelated requests in between don't matter.
            Thread.sleep(20);
        }
        assertTrue(ApiServer.calls().stream().anyMatch(c -> c.body.contains("\"video_res\":\"1920x1080\"")));
        // Releasing the client ends the stream this test started.
        client.release();
    }

    @Test
    public void threePoorDelaysInARowPostOneNetPoorEvent() {
        List<Object> events = new ArrayList<>();
        // The anonymous subscriber's @EventSubscribe method collects each NetPoorEvent posted
        // while it is registered.
        Object subscriber = new Object() {
            @EventSubscribe
            public void on(NetPoorHandler.NetPoorEvent event) {
                events.add(event);
            }
        };
        EventBusProvider.bus.register(subscriber);
        GamingStatsReporter reporter = new GamingStatsReporter();
        GamingStatsReporter.NetStatsItem item = new GamingStatsReporter.NetStatsItem(reporter);
        item.stats.valid = true;
        // A valid sample with a 150 ms latency is the poor value that all three checks reuse.
        item.stats.latency = 150;

        reporter.weakNetDetector.check(item);
        reporter.weakNetDetector.check(item);
        // Idling delivers anything posted to the main looper; after two poor samples nothing is
        // expected yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, events.size());
        reporter.weakNetDetector.check(item);
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering before the assert keeps a failing assert from leaving the subscriber on
        // the shared bus for later tests.
        EventBusProvider.bus.unregister(subscriber);
        assertEquals(1, events.size());
    }
}
