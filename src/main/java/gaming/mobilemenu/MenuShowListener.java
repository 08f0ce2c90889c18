package gaming.mobilemenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.FrameLayout;

/**
 * Ends the menu's slide-in at its resting place, also when frames were dropped on the way.
 */
public final class MenuShowListener extends AnimatorListenerAdapter {
    private final MobileMenu menu;

    public MenuShowListener(MobileMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (menu.menuView == null || !(menu.menuView.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) menu.menuView.getLayoutParams();
        params.leftMargin = 0;
        params.topMargin = 0;
        menu.menuView.setLayoutParams(params);
    }
}
