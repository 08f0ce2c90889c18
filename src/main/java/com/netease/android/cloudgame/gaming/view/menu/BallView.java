/*
 * A round floating ball view with a small red badge, plus a handler that places one shared ball on
 * a container. The ball's alpha comes from the stored hide preference when it is created, and from
 * HideEvent while it is attached to a window. FloatingHandler creates the ball lazily and moves it
 * between parents. It also remembers the badge state, so a showRedDot call made before the ball
 * exists still takes effect on the next show.
 */
package com.netease.android.cloudgame.gaming.view.menu;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.netease.android.cloudgame.gaming.R;

import app.event.EventBusProvider;
import app.event.EventSubscribe;
import app.plugin.util2.CommonUtils;

/**
 * The floating ball over the game. A tap posts TapEvent(true) to open the menu; while hidden by
 * the player (HideEvent) it stays as a faint ball that still opens the menu.
 */
public class BallView extends FrameLayout {
    /** Asks the menu to open (true) or close. */
    public static final class TapEvent {
        public final boolean open;

        public TapEvent(boolean open) {
            this.open = open;
        }
    }

    /** The player's "hide ball" choice. */
    public static final class HideEvent {
        public final boolean hide;

        public HideEvent(boolean hide) {
            this.hide = hide;
        }
    }

    /**
     * Badge child view. It stays GONE until FloatingHandler shows it.
     */
    public final View redDot;

    public BallView(@NonNull Context context) {
        super(context);
        setId(R.id.gaming_menu_ball);
        setBackgroundResource(R.drawable.gaming_ball);
        redDot = new View(context);
        redDot.setBackgroundResource(R.drawable.gaming_red_dot);
        redDot.setVisibility(GONE);
        // A square 10dp on each side, pinned to the top end corner.
        int dot = dp(10);
        addView(redDot, new LayoutParams(dot, dot, Gravity.TOP | Gravity.END));
        setOnClickListener(v -> EventBusProvider.bus.post(new TapEvent(true)));
        setAlpha(CommonUtils.isMobileHideFloatingBall(context) ? 0.3f : 1.0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The ball listens only while attached, so a ball taken off its container ignores
        // HideEvent until it is attached again.
        EventBusProvider.bus.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBusProvider.bus.unregister(this);
        super.onDetachedFromWindow();
    }

    @EventSubscribe("on_ball_hide")
    public void on(HideEvent event) {
        // The ball is faded instead of set to GONE, so it still takes taps.
        setAlpha(event.hide ? 0.3f : 1.0f);
    }

    int dp(int value) {
        // Rounds to the nearest pixel: 10dp at density 2.75 is 27.5, plus 0.5 is 28.0, which casts
        // to 28.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Puts the ball on a container and takes it off again. */
    public static final class FloatingHandler {
        @Nullable
        public BallView ball;

        private boolean redDotShown;

        public void show(@NonNull FrameLayout parent) {
            if (ball == null) {
                ball = new BallView(parent.getContext());
            }
            // A view may have only one parent, so the ball is pulled off its old container before
            // it is added here as a 48dp square, 8dp from the start edge.
            if (ball.getParent() != parent) {
                if (ball.getParent() != null) ((FrameLayout) ball.getParent()).removeView(ball);
                int size = ball.dp(48);
                LayoutParams params = new LayoutParams(size, size, Gravity.START | Gravity.CENTER_VERTICAL);
                params.leftMargin = ball.dp(8);
                parent.addView(ball, params);
            }
            ball.redDot.setVisibility(redDotShown ? VISIBLE : GONE);
            ball.setVisibility(VISIBLE);
            // Keeps the ball above views added to the container after it.
            ball.bringToFront();
        }

        public void hide() {
            // Only the visibility changes and the ball keeps its parent, so a later show on the
            // same container skips the re-adding step.
            if (ball != null) ball.setVisibility(GONE);
        }

        public void showRedDot(boolean show) {
            redDotShown = show;
            if (ball != null) ball.redDot.setVisibility(show ? VISIBLE : GONE);
        }
    }
}
