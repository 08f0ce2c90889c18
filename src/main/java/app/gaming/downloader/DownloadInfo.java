package app.gaming.downloader;

import androidx.annotation.NonNull;

/**
 * What to download: the full game's APK at url, saved as fileName. totalSize is 0 until known.
 */
public class DownloadInfo {
    @NonNull
    public final String url;
    @NonNull
    public final String packageName;
    @NonNull
    public final String fileName;
    public long totalSize;

    public DownloadInfo(@NonNull String url, @NonNull String packageName, @NonNull String fileName,
            long totalSize) {
        this.url = url;
        this.packageName = packageName;
        this.fileName = fileName;
        this.totalSize = totalSize;
    }
}
