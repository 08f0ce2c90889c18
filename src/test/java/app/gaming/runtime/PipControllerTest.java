/*
 * Tests PipController on a screen built like the game screen. A FrameLayout holding a
 * SurfaceViewRenderer and an overlay TextView becomes the activity's content, and the package
 * manager shadow reports picture-in-picture support. The tests call tryEnterPip and deliver
 * onPictureInPictureModeChanged to the activity by hand. They check the overlay's visibility and
 * the renderer's flag, the dialog shown when the app op is denied, and finishing when PiP was
 * never enabled.
 */
package app.gaming.runtime;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Process;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.webrtcncg.SurfaceViewRenderer;

import app.cloud.game.core.ui.dialog.CommonDialog;
import app.fragment.host.FragmentHostActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PipControllerTest {
    FragmentHostActivity activity;
    PipController controller;
    SurfaceViewRenderer renderer;
    TextView overlay;

    @Before
    public void gameScreen() {
        activity = Robolectric.buildActivity(FragmentHostActivity.class).setup().get();
        FrameLayout group = new FrameLayout(activity);
        renderer = new SurfaceViewRenderer(activity);
        overlay = new TextView(activity);
        group.addView(renderer);
        group.addView(overlay);
        activity.setContentView(group);
        // Every test declares picture-in-picture support; only
        // withoutTheAppOpTheDialogLeadsToSettings then denies the app op.
        shadowOf(activity.getPackageManager()).setSystemFeature("android.software.picture_in_picture", true);
        // The activity's own controller is used, so the mode changes the activity receives reach
        // this same instance.
        controller = (PipController) activity.pipController;
    }

    @Test
    public void pipEnteredAndLeft() {
        // PiP is turned on first; pipChangeWhileDisabledFinishes covers the case where it stays
        // off.
        controller.setPipEnabled(true);

        assertTrue(controller.tryEnterPip(overlay, null));
        assertTrue(renderer.pictureInPicture);
        // The mode change is delivered by hand, and the overlay is expected to be hidden only
        // after it.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertEquals(View.GONE, overlay.getVisibility());

        activity.onPictureInPictureModeChanged(false, new Configuration());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertFalse(renderer.pictureInPicture);
    }

    @Test
    public void withoutTheAppOpTheDialogLeadsToSettings() {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED for this uid and package makes the op check fail even though the feature is
        // present.
        appOps.setMode(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);

        assertFalse(controller.tryEnterPip(overlay, null));
        CommonDialog dialog = (CommonDialog) ShadowDialog.getLatestDialog();
        // Clicking the dialog's positive button must start the system's picture-in-picture
        // settings screen.
        dialog.positiveListener.onClick(overlay);
        assertEquals("android.settings.PICTURE_IN_PICTURE_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void pipChangeWhileDisabledFinishes() {
        // setPipEnabled is never called here, so PiP is off when the mode change arrives.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertTrue(activity.isFinishing());
    }
}
