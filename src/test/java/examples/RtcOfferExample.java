package examples;

import com.netease.android.cloudgame.AppLauncher;

import android.app.AppOpsManager;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.netease.android.cloudgame.gaming.core.RuntimeRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.webrtcncg.SurfaceViewRenderer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import app.cloud.game.core.ui.dialog.CommonDialog;
import app.fragment.host.FragmentHostActivity;
import app.gaming.runtime.GamingStatsReporter;
import app.gaming.runtime.PipController;
import rtc.client.RtcClient;
import stub.server.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Feeds an SDP offer file through RtcClient and prints the answer (or the failure for a file that
 * isn't SDP), then lets the stream run three seconds with GamingStatsReporter feeding the stats
 * overlay and prints the overlay text; then enters and leaves picture-in-picture for the renderer,
 * printing the views that show, and tries once more with the PiP app-op refused:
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
                    .replaceAll("\r?\n", "\r\n");
            FragmentHostActivity activity = Robolectric.buildActivity(FragmentHostActivity.class).setup().get();
            ConstraintLayout screen = new ConstraintLayout(activity);
            activity.setContentView(screen);
            RtcClient client = new RtcClient();
            View renderer = client.createView(activity, screen);
            TextView overlay = new TextView(activity);
            screen.addView(overlay);

            String[] answer = new String[1];
            client.acceptOffer(offer, sdp -> answer[0] = sdp);
            for (int i = 0; i < 100 && answer[0] == null; i++) {
                settle(50);
            }
            System.out.println("answer:\n" + answer[0]);
            if (answer[0] == null) {
                // the peer connection refused the offer: RtcClient's failure path logged why
                ShadowLog.getLogsForTag("RTCClient").stream().filter(log -> log.msg.contains("failure"))
                        .forEach(log -> System.out.println("RTCClient: " + log.msg));
                client.release();
                return;
            }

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

            // picture-in-picture for the renderer, on a device that has the feature
            shadowOf(activity.getPackageManager()).setSystemFeature("android.software.picture_in_picture", true);
            activity.pipController.setPipEnabled(true);
            System.out.println("enter PiP: " + PipController.enterPipForView(renderer, null));
            // the system then tells the activity that its mode changed, as it does on entering and on leaving
            activity.onPictureInPictureModeChanged(true, activity.getResources().getConfiguration());
            showViews("in PiP", screen);
            activity.onPictureInPictureModeChanged(false, activity.getResources().getConfiguration());
            showViews("after PiP", screen);
            // the user has refused the PiP app-op in the system settings
            activity.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                    Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
            System.out.println("enter PiP with the app-op refused: " + PipController.enterPipForView(renderer, null));
            CommonDialog dialog = (CommonDialog) ShadowDialog.getLatestDialog();
            System.out.println("dialog: " + dialog.message + " [" + dialog.positiveText + "] [" + dialog.negativeText + "]");
            reporter.stop();
            client.release();
        }

        static void showViews(String step, ViewGroup screen) {
            System.out.println("views " + step + ":");
            for (int i = 0; i < screen.getChildCount(); i++) {
                View view = screen.getChildAt(i);
                String pip = view instanceof SurfaceViewRenderer ? ", picture-in-picture " + ((SurfaceViewRenderer) view).pictureInPicture : "";
                System.out.println("  " + view.getClass().getSimpleName() + (view.isShown() ? " shown" : " hidden") + pip);
            }
        }

        /** Lets the given milliseconds pass, in real time for the stream and on the main looper's clock. */
        static void settle(long ms) throws InterruptedException {
            Thread.sleep(ms);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        }
    }
}
