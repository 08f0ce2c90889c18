package examples;

import com.netease.android.cloudgame.AppLauncher;

import android.os.Looper;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.netease.android.cloudgame.gaming.core.RuntimeRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import app.fragment.host.FragmentHostActivity;
import app.gaming.runtime.GamingStatsReporter;
import rtc.client.RtcClient;
import stub.server.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Feeds an SDP offer file through RtcClient and prints the answer, then lets the stream run three
 * seconds with GamingStatsReporter feeding the stats overlay and prints the overlay text:
 * mvn -q test-compile exec:java -Dexec.mainClass=examples.RtcOfferExample -Dexec.args=src/test/resources/examples/offer.sdp
 */
public class RtcOfferExample {
    public static void main(String[] args) {
        // Robolectric loads Run in its own class loader: the file name travels as a system property.
        System.setProperty("example.offer", args.length > 0 ? args[0] : "src/test/resources/examples/offer.sdp");
        AppLauncher.runAndExit(Run.class);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void offerToAnswerAndStats() throws Exception {
            ApiServer.start();
            // SDP lines end in CRLF, whatever the file has
            String offer = new String(Files.readAllBytes(Paths.get(System.getProperty("example.offer"))), StandardCharsets.UTF_8)
                    .trim().replaceAll("\r?\n", "\r\n") + "\r\n";
            FragmentHostActivity activity = Robolectric.buildActivity(FragmentHostActivity.class).setup().get();
            ConstraintLayout screen = new ConstraintLayout(activity);
            activity.setContentView(screen);
            RtcClient client = new RtcClient();
            client.createView(activity, screen);
            TextView overlay = new TextView(activity);
            screen.addView(overlay);

            String[] answer = new String[1];
            client.acceptOffer(offer, sdp -> answer[0] = sdp);
            for (int i = 0; i < 100 && answer[0] == null; i++) {
                settle(50);
            }
            System.out.println("answer:\n" + answer[0]);

            RuntimeRequest request = new RuntimeRequest();
            request.gameCode = "example";
            request.regionName = "local";
            GamingStatsReporter reporter = new GamingStatsReporter();
            String[] summary = new String[1];
            reporter.addListener(stats -> {
                stats.showServerDelay(request, overlay);
                summary[0] = stats.getSummary();
            });
            reporter.start(request, client);
            for (int i = 0; i < 60; i++) {
                settle(50);
            }
            System.out.println("overlay: " + overlay.getText());
            System.out.println("stats: " + summary[0]);
            System.out.println("report rows: " + reporter.pendingReports.length());
            reporter.stop();
            client.release();
        }

        /** Lets the given milliseconds pass, in real time for the stream and on the main looper's clock. */
        static void settle(long ms) throws InterruptedException {
            Thread.sleep(ms);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        }
    }
}
