package app.gaming.menu;

/**
 * Short tips over the game.
 */
public final class GamingTips {
    private GamingTips() {
    }

    /** Shows a tip text for a time in ms. */
    public static final class ShowEvent {
        public final String text;
        public final int durationMs;

        public ShowEvent(String text, int durationMs) {
            this.text = text;
            this.durationMs = durationMs;
        }
    }
}
