package cloud.game.client.app.download;

import java.io.File;

/** Told about one download, on the main thread. */
public interface DownloadListener {
    /** Failure kinds passed to onFailure (the code is the HTTP status, or 0). */
    int ERROR_NETWORK = 1;
    int ERROR_HTTP = 2;
    int ERROR_VERIFY = 3;
    int ERROR_FILE = 4;

    void onProgress(long downloadLength, long totalSize);

    /** Whether the file already at the target is this download's file (then it is not fetched). */
    boolean isSameFile(File file);

    void onSuccess(File file);

    /** Whether to go on with the answer of this length. */
    boolean verify(String url, long contentLength);

    void onContentLength(long length);

    void onFailure(int error, long code);
}
