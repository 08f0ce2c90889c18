package app.gaming.input;

/**
 * The mouse settings of the game in play.
 */
public final class MouseConfig {
    public static float sensitivity = 1.0f;

    private MouseConfig() {
    }
}
