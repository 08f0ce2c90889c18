package app.fragment.host;

import android.content.res.Configuration;

import androidx.fragment.app.FragmentActivity;

import app.common.ui.pip.PipHandler;
import app.gaming.runtime.PipController;

/**
 * Base of the gaming activities: a FragmentActivity that hands picture-in-picture changes to its
 * PiP handler.
 */
public class GamingActivity extends FragmentActivity {
    public PipHandler pipController = new PipController();

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        if (pipController != null) {
            pipController.onPipModeChanged(this, isInPictureInPictureMode, newConfig);
        }
    }
}
