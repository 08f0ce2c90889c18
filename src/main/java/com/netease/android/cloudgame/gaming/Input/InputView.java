package com.netease.android.cloudgame.gaming.Input;

/**
 * The on-screen input layer's events.
 */
public final class InputView {
    private InputView() {
    }

    /** Sets the alpha (0..1) of the on-screen keys. */
    public static final class AlphaEvent {
        public final float alpha;

        public AlphaEvent(float alpha) {
            this.alpha = alpha;
        }
    }
}
