/*
 * Interface for running a DownloadRequest, stopping it, and releasing the downloader.
 */
package cloud.game.client.app.download;

public interface Downloader {
    void download(DownloadRequest request);

    void stop();

    void release();
}
