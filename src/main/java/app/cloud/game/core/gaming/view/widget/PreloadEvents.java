package app.cloud.game.core.gaming.view.widget;

/**
 * Events of the game screen's loading cover, posted on the event bus.
 */
public final class PreloadEvents {
    private PreloadEvents() {
    }

    /** Show (true) or hide (false) the loading cover: hidden once the stream renders. */
    public static final class PreloadRequest {
        public final boolean show;

        public PreloadRequest(boolean show) {
            this.show = show;
        }
    }
}
