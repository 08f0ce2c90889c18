package cloud.game.client.app.download;

/** The default answers of DownloadListener. */
public final class DownloadListenerDefaults {
    private DownloadListenerDefaults() {
    }

    /** Any length is taken. */
    public static boolean verify(DownloadListener listener, String url, long contentLength) {
        return true;
    }
}
