/*
 * Holds the source URL and the file path a Downloader writes to.
 */
package cloud.game.client.app.download;

public final class DownloadRequest {
    public final String url;
    public final String savePath;

    public DownloadRequest(String url, String savePath) {
        this.url = url;
        this.savePath = savePath;
    }
}
