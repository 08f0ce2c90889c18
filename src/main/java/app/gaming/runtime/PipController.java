/*
 * Puts the gaming activity into and out of Android picture-in-picture. It checks device support
 * and the app-op permission, and offers a settings dialog when permission is missing. It computes
 * the window aspect ratio. When the mode changes, it switches the video renderer and hides or
 * shows the overlays around it. The two public flags share state across calls. setPipEnabled
 * decides whether a mode change is handled or closes the activity. enterPipMode sets inPipMode,
 * which finishTaskIfRoot and isInPip then read. The static helpers reach this logic from any view
 * through the GamingActivity that hosts it.
 */
package app.gaming.runtime;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.netease.android.cloudgame.application.CGApp;
import com.netease.android.cloudgame.gaming.R;

import app.fragment.host.GamingActivity;
import app.common.ui.pip.PipHandler;
import app.cloud.game.core.log.Logger;
import app.cloud.game.core.ui.dialog.ConfirmDialogBuilder;

import app.plugin.util2.CommonUtils;

import org.webrtcncg.SurfaceViewRenderer;

public class PipController implements PipHandler {
    /**
     * When false, onPipModeChanged finishes the activity instead of adjusting its views.
     */
    public boolean pipEnabled = false;
    /**
     * Set to true by enterPipMode just before the system call; isInPip and finishTaskIfRoot
     * require it.
     */
    public boolean inPipMode = false;

    /**
     * Only a GamingActivity's pipController is used; a view hosted by any other activity, or none,
     * gives false.
     */
    public static boolean enterPipForView(View anchor, @Nullable Point aspectRatio) {
        Activity activity = CommonUtils.findActivityFromView(anchor);
        PipHandler pipController = activity instanceof GamingActivity ? ((GamingActivity) activity).pipController :
                null;
        return pipController != null && pipController.tryEnterPip(anchor, aspectRatio);
    }

    /**
     * Same lookup as enterPipForView, but only reports whether PiP is supported.
     */
    public static boolean isSupportForView(View anchor) {
        Activity activity = CommonUtils.findActivityFromView(anchor);
        PipHandler pipController = activity instanceof GamingActivity ? ((GamingActivity) activity).pipController :
                null;
        return pipController != null && pipController.isSupport();
    }

    @Override
    public void onPipModeChanged(@NonNull Activity activity, boolean isInPictureInPictureMode, @Nullable Configuration newConfig) {
        // With PiP disabled, any mode change, entering or leaving, closes the activity.
        if (!pipEnabled) {
            activity.finish();
            return;
        }
        // No usable root layout means there is nothing to switch, so the change is ignored.
        ViewGroup contentGroup = findContentGroup(activity);
        if (contentGroup == null) {
            return;
        }
        if (contentGroup.getChildAt(0) instanceof SurfaceViewRenderer) {
            ((SurfaceViewRenderer) contentGroup.getChildAt(0)).setPictureInPicture(isInPictureInPictureMode);
        }
        // The first child is the video renderer; every overlay after it is hidden while in PiP.
        if (isInPictureInPictureMode) {
            // Starts at index 1 so the renderer at index 0 stays visible; null children are
            // skipped.
            for (int i = 1; i < contentGroup.getChildCount(); i++) {
                View view = contentGroup.getChildAt(i);
                if (view == null) {
                    continue;
                }
                view.setVisibility(View.GONE);
            }
        } else {
            // Every overlay is made visible on leaving PiP, including any that were already hidden
            // before entering.
            for (int i = 1; i < contentGroup.getChildCount(); i++) {
                View view = contentGroup.getChildAt(i);
                if (view == null) {
                    continue;
                }
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    @Nullable
    public final ViewGroup findContentGroup(Activity activity) {
        // The content frame's first child is the activity's root layout; null is returned if
        // either level is not a ViewGroup.
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) {
            return null;
        }
        content = ((ViewGroup) content).getChildAt(0);
        if (!(content instanceof ViewGroup)) {
            return null;
        }
        return (ViewGroup) content;
    }

    @Override
    public boolean finishTaskIfRoot(@NonNull Activity activity) {
        // Only acts when this activity is the task root and PiP was entered. Removing the whole
        // task also closes the PiP window, and true tells the caller the activity is handled.
        if (activity.isTaskRoot() && inPipMode) {
            activity.finishAndRemoveTask();
            return true;
        }
        return false;
    }

    @Override
    public boolean isInPip(@NonNull Activity activity) {
        // Both this class's flag and the system state must agree; below API 24 the answer is
        // always false.
        if (!inPipMode) {
            return false;
        }

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInPictureInPictureMode();
    }

    @Override
    public boolean tryEnterPip(@NonNull View anchor, @Nullable Point aspectRatio) {
        Activity activity = CommonUtils.findActivityFromView(anchor);
        if (activity == null || !isSupport()) {
            return false;
        }
        // Without permission no entry is attempted. The dialog's positive button opens the
        // settings screen, and the result is false either way.
        if (!hasPipPermission(activity)) {
            ConfirmDialogBuilder builder = new ConfirmDialogBuilder(activity);
            builder.setMessage(R.string.gaming_pip_permission);
            builder.setPositiveButton(
                    R.string.gaming_go_setting,
                    view -> openPipSettings(activity)
            );

            builder.setNegativeButton(R.string.gaming_quit_cancel, CancelClickListener.INSTANCE);
            builder.show();
            return false;
        }
        // An exception from enterPipMode, such as a rejected aspect ratio, is logged and treated
        // like a false result.
        try {
            if (enterPipMode(activity, aspectRatio)) {
                return true;
            }
        } catch (Throwable t) {
            Logger.error(t);
        }
        // Declined or failed: the renderer that enterPipMode switched goes back to full screen.
        ViewGroup contentGroup = findContentGroup(activity);
        if (contentGroup != null && contentGroup.getChildAt(0) instanceof SurfaceViewRenderer) {
            ((SurfaceViewRenderer) contentGroup.getChildAt(0)).setPictureInPicture(false);
        }
        return false;
    }

    public final void openPipSettings(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            // Tries the system PiP settings screen scoped to this app's package. NEW_TASK lets it
            // start outside this activity's task.
            Intent pipIntent = new Intent("android.settings.PICTURE_IN_PICTURE_SETTINGS");
            pipIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pipIntent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(pipIntent);
        } catch (Throwable t) {
            Logger.error(t);
            try {
                // If the PiP screen cannot be opened, falls back to the general settings screen;
                // if that fails too, a toast is shown.
                Intent fallbackIntent = new Intent(Settings.ACTION_SETTINGS);
                fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(fallbackIntent);
            } catch (Throwable settingsError) {
                CommonUtils.showToastResId(R.string.common_go_setting);
                Logger.error(settingsError);
            }
        }
    }

    @Override
    public void setPipEnabled(boolean pipEnabled) {
        this.pipEnabled = pipEnabled;
    }

    public final boolean hasPipPermission(Activity activity) {
        // PiP does not exist below API 24.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }

        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) {
            return false;
        }

        // On API 24 and 25 there is no PiP app-op to check, so permission is treated as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }

        // From API 29 unsafeCheckOpNoThrow replaces the deprecated checkOpNoThrow; both ask
        // whether this uid and package may use PiP.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return appOps.unsafeCheckOpNoThrow(
                    AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                    android.os.Process.myUid(),
                    activity.getPackageName()
            ) == AppOpsManager.MODE_ALLOWED;
        }

        return appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                android.os.Process.myUid(),
                activity.getPackageName()
        ) == AppOpsManager.MODE_ALLOWED;
    }

    @Override
    public boolean isSupport() {
        // Asks the package manager for the PiP system feature; any exception counts as
        // unsupported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                return CGApp.getContext().getPackageManager().hasSystemFeature("android.software.picture_in_picture");
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public final boolean enterPipMode(@NonNull Activity activity, Point aspectRatio) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }

        ViewGroup contentGroup = findContentGroup(activity);
        // The renderer is switched before the system call; tryEnterPip switches it back if that
        // call returns false or throws.
        if (contentGroup != null && contentGroup.getChildAt(0) instanceof SurfaceViewRenderer) {
            ((SurfaceViewRenderer) contentGroup.getChildAt(0)).setPictureInPicture(true);
        }

        // Starting ratio of 16:9, which is replaced below in every branch.
        int w = 16;
        int h = 9;

        // A null ratio, or one with a zero side, would give an invalid Rational. In that case the
        // ratio comes from the orientation, 9:16 or 16:9, and is then replaced by the measured
        // content size if it has one. Example: a landscape layout measured at 2400x1080 gives
        // Rational(2400, 1080), about 2.22:1. A Point of (4, 3) is used as 4:3.
        if (aspectRatio == null || aspectRatio.x == 0 || aspectRatio.y == 0) {
            boolean isPortrait = activity.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT;
            w = isPortrait ? 9 : 16;
            h = isPortrait ? 16 : 9;
            if (contentGroup != null && contentGroup.getWidth() != 0 && contentGroup.getHeight() != 0) {
                w = contentGroup.getWidth();
                h = contentGroup.getHeight();
            }
        } else {
            w = aspectRatio.x;
            h = aspectRatio.y;
        }

        inPipMode = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PictureInPictureParams params = new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(w, h))
                    .build();
            // On API 26 and later the system's own result is returned.
            return activity.enterPictureInPictureMode(params);
        } else {
            // Before API 26 the call returns nothing, so success is assumed.
            activity.enterPictureInPictureMode();
            return true;
        }
    }
}
