/*
 * Hosts game fragments in a full-screen FrameLayout built in onCreate. switchFragment places each
 * fragment in it with replace, adding the change to the back stack. Touches, keys, activity
 * results, back presses and user interaction go first to the first visible GameFragment. finish
 * and onBackPressed pop the back stack rather than closing while more than one entry remains. For
 * fragments that implement GameFragmentMarker, switchFragment skips a switch to the type already
 * on screen.
 */
package app.fragment.host;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.netease.android.cloudgame.plugin.R;

import app.cloud.client.core.feature.session.fragment.GameFragment;
import app.cloud.game.core.log.Logger;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class FragmentHostActivity extends GamingActivity {
    public FrameLayout fragmentContainer;
    /**
     * Set only by switchFragment for marked fragments, and before the transaction has run.
     */
    public GameFragment currentGameFragment;

    public FragmentHostActivity() {
    }

    /**
     * A fragment that consumes the event returns true here; otherwise normal activity dispatch
     * runs.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        GameFragment visibleGameFragment = this.getVisibleGameFragment();
        return visibleGameFragment != null && visibleGameFragment.dispatchTouchEvent(ev) ? true : super.dispatchTouchEvent(ev);
    }


    /**
     * Treats finish as "go back one fragment" while the stack holds more than one entry, so
     * calling finish from a fragment does not close the whole activity.
     */
    public void finish() {

        FragmentManager fragmentManager = this.getSupportFragmentManager();

        if (fragmentManager.getBackStackEntryCount() <= 1) {
            super.finish();
        } else {
            // Pop the top back stack entry immediately; fall back to an asynchronous pop
            try {
                // getDeclaredMethod looks only on the runtime class, so a missing or renamed
                // method throws and drops into the asynchronous popBackStack fallback.
                Method popBackStackImmediateMethod = fragmentManager.getClass().getDeclaredMethod("popBackStackImmediate", String.class, int.class, int.class);
                popBackStackImmediateMethod.setAccessible(true);
                popBackStackImmediateMethod.invoke(fragmentManager, null, -1, 0);
            } catch (Exception reflectionError) {
                try {
                    fragmentManager.popBackStack();
                } catch (IllegalStateException popError) {
                    // popBackStack can throw IllegalStateException, for example once state has
                    // been saved; it is logged instead of propagated.
                    Logger.error("ExtFunctions", popError);
                }
            }


        }
    }


    public boolean dispatchKeyEvent(KeyEvent event) {
        GameFragment visibleGameFragment = this.getVisibleGameFragment();
        return visibleGameFragment != null && visibleGameFragment.dispatchKeyEvent(event) ? true : super.dispatchKeyEvent(event);
    }

    /**
     * Non-marker fragments skip the duplicate check and are always committed; currentGameFragment
     * is left unchanged for them.
     */
    public final void switchFragment(GameFragment fragment) {
        if (fragment instanceof GameFragmentMarker) {
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            List<Fragment> fragments = fragmentManager.getFragments();
            // Iterating from the end finds the most recently added visible marked fragment first.
            ListIterator<Fragment> iterator = fragments.listIterator(fragments.size());

            // Find the last visible marked fragment
            Fragment openedFragment;
            while (true) {
                if (!iterator.hasPrevious()) {
                    openedFragment = null;
                    break;
                }

                openedFragment = iterator.previous();
                if (openedFragment instanceof GameFragmentMarker && openedFragment.isVisible()) {
                    break;
                }
            }

            if (openedFragment != null) {
                Logger.info("GameFragment", "already open " + openedFragment + ", want open " + fragment);
                // Exact class equality, so a subclass of the open fragment's class is still
                // switched to.
                if (fragment.getClass().equals(openedFragment.getClass())) {
                    Logger.info("GameFragment", "same type, skip it");
                    return;
                }
            }

            currentGameFragment = fragment;

        }

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Replaces whatever sits in the container created in onCreate, tagging the fragment with
        // its class name.
        transaction.replace(R.id.base_fragment_layout_id, fragment, fragment.getClass().getName());
        transaction.addToBackStack(fragment.getTag());
        // Allows committing after onSaveInstanceState without an exception, at the cost of this
        // change possibly being lost if state is restored.
        transaction.commitAllowingStateLoss();
    }


    /**
     * Scans in manager order, skipping null entries, and returns the first visible GameFragment,
     * or null when there is none.
     */
    public final GameFragment getVisibleGameFragment() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        Iterator<Fragment> iterator = fragments.iterator();

        while (true) {
            Fragment fragment;
            do {
                do {
                    if (!iterator.hasNext()) {
                        return null;
                    }
                } while ((fragment = iterator.next()) == null);
            } while (!(fragment instanceof GameFragment));

            if (fragment.isVisible()) {
                return (GameFragment) fragment;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // The fragment handles the result before the activity's own handling runs.
        GameFragment fragment = getVisibleGameFragment();

        if (fragment != null) {
            fragment.handleActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        GameFragment fragment = getVisibleGameFragment();
        // A fragment returning true fully consumes the back press.
        if (fragment != null && fragment.onBackPressed()) {
            return;
        }
        // With one entry or none left, the activity closes rather than popping to an empty
        // container; super.finish skips the overridden finish above.
        if (fragmentManager.getBackStackEntryCount() <= 1) {
            super.finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        final FrameLayout layout = new FrameLayout(this);
        // The id must match the one switchFragment passes to replace, or the transaction has no
        // container.
        layout.setId(R.id.base_fragment_layout_id);
        ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        this.setContentView(layout, layoutParams);
        this.fragmentContainer = layout;

    }

    @Override
    public void onUserInteraction() {
        // Lets the visible fragment react to any touch, key or trackball input before the activity
        // does.
        GameFragment fragment = getVisibleGameFragment();
        if (fragment != null) {
            fragment.onUserInteraction();
        }

        super.onUserInteraction();
    }
}
