/*
 * Checks how FragmentHostActivity picks the visible game fragment and how finish() behaves when
 * fragments are stacked. The test switches fragments and then idles the main looper so the
 * fragment transactions commit before getVisibleGameFragment() is read. The order of switches and
 * finish() calls matters, because each assertion depends on the stack the previous step left
 * behind.
 */
package app.fragment.host;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.cloud.client.core.feature.session.fragment.GameFragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FragmentHostActivityTest {
    /**
     * The smallest game fragment the host can show; returning a bare View keeps layout inflation
     * out of the test.
     */
    public static class FirstGame extends GameFragment implements GameFragmentMarker {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new View(inflater.getContext());
        }
    }

    /**
     * A subclass counts as a different class, so switching to it stacks a new entry instead of
     * being skipped.
     */
    public static class SecondGame extends FirstGame {
    }

    @Test
    public void visibleGameAndBackStackRule() {
        FragmentHostActivity activity = Robolectric.buildActivity(FragmentHostActivity.class).setup().get();
        FirstGame first = new FirstGame();
        activity.switchFragment(first);
        // Idling the main looper commits the pending fragment transaction before the visible
        // fragment is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, activity.getVisibleGameFragment());

        // the same class again is skipped; another class is stacked on top
        activity.switchFragment(new FirstGame());
        // The repeated FirstGame is skipped, so only SecondGame is added and the stack holds two
        // entries.
        activity.switchFragment(new SecondGame());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getVisibleGameFragment() instanceof SecondGame);

        // more than one entry: finish() pops the top one and the activity stays
        activity.finish();
        // With two entries, finish() pops SecondGame, and the idle lets that pop commit so first
        // is visible again.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertSame(first, activity.getVisibleGameFragment());

        // one entry left: finish() really finishes
        activity.finish();
        // No looper idle is needed before this check, because isFinishing() is read right after
        // finish() returns.
        assertTrue(activity.isFinishing());
    }
}
