/*
 * Declares the picture-in-picture calls a gaming activity makes: reacting to mode changes,
 * checking and entering the mode at an aspect ratio, and switching or probing support.
 */
package app.common.ui.pip;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.View;

/**
 * Picture-in-picture handling of a gaming activity.
 */
public interface PipHandler {
    void onPipModeChanged(Activity activity, boolean isInPictureInPictureMode, Configuration newConfig);

    boolean finishTaskIfRoot(Activity activity);

    boolean isInPip(Activity activity);

    boolean tryEnterPip(View anchor, Point aspectRatio);

    void setPipEnabled(boolean pipEnabled);

    boolean isSupport();
}
