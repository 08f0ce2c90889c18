/*
 * Holds the one DefaultImageLoader instance that callers share.
 */
package cloud.game.client.app.imageloader;

/** The app's image loader. */
public final class ImageLoaders {
    public static final DefaultImageLoader instance = new DefaultImageLoader();

    private ImageLoaders() {
    }
}
