package cloud.game.client.app.imageloader;

/** What to load: a local file path or an http(s) URL. */
public final class ImageRequest {
    public final String source;

    public ImageRequest(String source) {
        this.source = source;
    }
}
