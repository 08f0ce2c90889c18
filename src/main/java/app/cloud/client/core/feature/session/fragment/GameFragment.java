package app.cloud.client.core.feature.session.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

/**
 * A game screen hosted by FragmentHostActivity. The host hands it input, results and back presses
 * first; each hook returns false (not consumed) unless a subclass says otherwise.
 */
public abstract class GameFragment extends Fragment {

    public Activity getHostActivity() {
        return getActivity();
    }

    public void reset() {
    }

    public boolean onBackPressed() {
        return false;
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        return false;
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onUserInteraction() {
    }
}
