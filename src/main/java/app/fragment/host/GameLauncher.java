package app.fragment.host;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.netease.android.cloudgame.gaming.core.RuntimeRequest;

import acg.fragment.AcgFragment;

/**
 * Opens the game of a launch intent: a FragmentHostActivity started with the extra GAME_CODE gets
 * an AcgFragment with its RuntimeRequest under "PARAM", once its container exists.
 */
public final class GameLauncher implements Application.ActivityLifecycleCallbacks {
    public static final String GAME_CODE = "GAME_CODE";
    public static final String USER_ID = "USER_ID";
    public static final String QUALITY = "QUALITY";

    /** Called on every Android version; the fragment transaction runs once onCreate has made the container. */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        String gameCode = activity.getIntent().getStringExtra(GAME_CODE);
        if (savedInstanceState != null || gameCode == null || !(activity instanceof FragmentHostActivity)) {
            return;
        }
        RuntimeRequest request = new RuntimeRequest();
        request.gameCode = gameCode;
        request.userId = activity.getIntent().getStringExtra(USER_ID);
        request.quality = activity.getIntent().getStringExtra(QUALITY);
        Bundle arguments = new Bundle();
        arguments.putSerializable("PARAM", request);
        AcgFragment fragment = new AcgFragment();
        fragment.setArguments(arguments);
        ((FragmentHostActivity) activity).switchFragment(fragment);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
