/*
 * A caller gets a TaskImpl from a manager, calls prepare to learn the size, then start. pause and
 * resume stop and rerun the same fetch, which continues from the length of the .part file. Network
 * work for every task runs on the one shared worker, so prepare lookups and fetches queue behind
 * one another, while every listener call is posted to the main looper. The flags running and
 * pauseAsked are volatile because the caller's thread sets them and the worker reads or clears
 * them.
 */
package app.gaming.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.cloudgame.plugin.httpclient.CGHttpClient;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util.ApkUtils;

/**
 * Downloads the full game over HTTP on a worker thread, resuming with Range requests, and tells
 * its listeners on the main thread. The file grows as "name.part" and is renamed when whole.
 * Error codes: 2 transfer broke, 3 no space, 4 the server's file is not what was asked (start
 * over), 6 no connection.
 */
public class DownloadManager {
    public static final int ERROR_TRANSFER = 2;
    public static final int ERROR_NO_SPACE = 3;
    /**
     * Sent for any status other than 200 and 206, and for a finished body whose length differs
     * from the known total.
     */
    public static final int ERROR_BAD_FILE = 4;
    public static final int ERROR_CONNECT = 6;

    public interface Listener {
        void onDownloadPrepared();

        void onDownloadStarted(DownloadInfo info);

        void onDownloadProgress(long current, long total);

        void onDownloadPaused(long current, long total);

        void onDownloadResumed();

        void onDownloadComplete();

        void onDownloadError(int code, String message);

        void onAlreadyDownloaded();
    }

    public interface Task {
        /** Learns the size and tells onAlreadyDownloaded (game installed) or onDownloadPrepared. */
        void prepare(@NonNull Context context, @NonNull DownloadInfo info);

        boolean isCompleted();

        /** Starts downloading; restart drops what was fetched before. Patch downloads are not supported. */
        void start(@NonNull Context context, @Nullable DownloadInfo info, boolean restart, boolean patch);

        void pause();

        void resume();

        long getDownloadedBytes();

        @Nullable
        String getFilePath();
    }

    /**
     * Not synchronized: tell iterates it on the main looper.
     */
    private final List<Listener> listeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /** One download runs at a time, on a daemon thread shared by all managers. */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "GameDownload");
        t.setDaemon(true);
        return t;
    });

    public void addListener(@NonNull Listener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }

    private interface Call {
        void on(Listener listener);
    }

    /**
     * The copy lets a callback add or remove listeners, itself included, without breaking the
     * loop.
     */
    private void tell(Call call) {
        main.post(() -> {
            for (Listener l : new ArrayList<>(listeners)) call.on(l);
        });
    }

    public class TaskImpl implements Task {
        @Nullable
        private DownloadInfo info;
        @Nullable
        private File dir;
        /**
         * Set in run before the job is queued and cleared in its finally on the worker.
         */
        private volatile boolean running;
        private volatile boolean pauseAsked;

        @Override
        public void prepare(@NonNull Context context, @NonNull DownloadInfo info) {
            this.info = info;
            this.dir = new File(context.getFilesDir(), "game_download");
            // An installed package ends prepare at once, with no size lookup and no
            // onDownloadPrepared.
            if (ApkUtils.isInstalled(context, info.packageName)) {
                tell(Listener::onAlreadyDownloaded);
                return;
            }
            worker.execute(() -> {
                // A positive size from the caller is kept. A failed lookup or a non-200 answer
                // leaves it as it was, and onDownloadPrepared is sent in every case.
                if (info.totalSize <= 0) {
                    try {
                        // only the headers of a GET are read: its Content-Length is the size
                        HttpURLConnection c = CGHttpClient.open(info.url, null, "GET");
                        if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            // getContentLengthLong gives -1 when the header is missing; max turns
                            // that into 0, meaning unknown.
                            info.totalSize = Math.max(0, c.getContentLengthLong());
                        }
                        c.disconnect();
                    } catch (Exception ignored) {
                        // size stays unknown
                    }
                }
                tell(Listener::onDownloadPrepared);
            });
        }

        @Override
        public boolean isCompleted() {
            return info != null && dir != null && new File(dir, info.fileName).isFile();
        }

        @Override
        public void start(@NonNull Context context, @Nullable DownloadInfo info, boolean restart,
                boolean patch) {
            if (info != null) this.info = info;
            // A start while a fetch runs or is queued is ignored, and with no info ever given
            // nothing happens and no event is sent.
            if (this.info == null || running) return;
            // Set here as well, so start works without an earlier prepare.
            if (dir == null) dir = new File(context.getFilesDir(), "game_download");
            // With the part file gone, fetch sees length 0 and sends no Range header.
            if (restart) part().delete();
            // Captured so the posted callback reports this info even if the field is replaced
            // before it runs.
            DownloadInfo current = this.info;
            tell(l -> l.onDownloadStarted(current));
            run();
        }

        @Override
        public void pause() {
            // Only sets a flag. fetch's progress callback reads it, sends onDownloadPaused and
            // returns false to stop saving.
            if (running) pauseAsked = true;
        }

        @Override
        public void resume() {
            // Ignored while a fetch runs or once the final file exists. Otherwise it fetches again
            // from the .part length.
            if (info == null || running || isCompleted()) return;
            tell(Listener::onDownloadResumed);
            run();
        }

        @Override
        public long getDownloadedBytes() {
            if (info == null || dir == null) return 0;
            // Before completion this is the .part size, which is the offset fetch resumes from.
            return isCompleted() ? new File(dir, info.fileName).length() : part().length();
        }

        @Nullable
        @Override
        public String getFilePath() {
            return info == null || dir == null ? null : new File(dir, info.fileName).getPath();
        }

        private File part() {
            return new File(dir, info.fileName + ".part");
        }

        private void run() {
            // running is set before queuing, so a start or resume arriving while this job waits is
            // refused. Clearing pauseAsked drops a pause asked after the previous fetch ended.
            running = true;
            pauseAsked = false;
            DownloadInfo current = info;
            worker.execute(() -> {
                try {
                    fetch(current);
                } finally {
                    running = false;
                }
            });
        }

        private void fetch(DownloadInfo current) {
            File part = part();
            dir.mkdirs();
            long have = part.length();
            HttpURLConnection c;
            int code;
            try {
                c = CGHttpClient.open(current.url, null, "GET");
                // For example, 1000 bytes on disk sends "bytes=1000-". This must precede
                // getResponseCode, which sends the request.
                if (have > 0) c.setRequestProperty("Range", "bytes=" + have + "-");
                code = c.getResponseCode();
            } catch (Exception e) {
                tell(l -> l.onDownloadError(ERROR_CONNECT, String.valueOf(e.getMessage())));
                return;
            }
            // A 200 means the Range was not honoured, so saving restarts at offset 0 and the total
            // comes from this response when it has a length. A 206 keeps have and the stored
            // total.
            if (code == HttpURLConnection.HTTP_OK) {
                have = 0; // the whole file comes again
                current.totalSize = c.getContentLengthLong() > 0 ? c.getContentLengthLong() : current.totalSize;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                c.disconnect();
                String message = "http " + code;
                tell(l -> l.onDownloadError(ERROR_BAD_FILE, message));
                return;
            }
            long total = current.totalSize;
            // Only the missing part must fit: with a total of 500 MB and 200 MB on disk, 300 MB
            // must be free. An unknown total (0) skips the check.
            if (total > 0 && dir.getUsableSpace() < total - have) {
                c.disconnect();
                tell(l -> l.onDownloadError(ERROR_NO_SPACE, "no space"));
                return;
            }
            long done;
            // An array so the lambda can update it. Since it starts at 0, the first callback
            // always reports, and after that progress goes out at most every 200 ms.
            long[] lastTell = {0};
            try {
                // saveBody writes from offset have and passes the byte position to the callback,
                // which can return false to stop it. A negative result ends fetch with no further
                // event, so any report for it must come from the callback, as the pause one does.
                done = CGHttpClient.saveBody(c, part, have, at -> {
                    if (pauseAsked) {
                        tell(l -> l.onDownloadPaused(at, total));
                        return false;
                    }
                    long now = System.currentTimeMillis();
                    if (now - lastTell[0] >= 200) {
                        lastTell[0] = now;
                        tell(l -> l.onDownloadProgress(at, total));
                    }
                    return true;
                });
            } catch (IOException e) {
                tell(l -> l.onDownloadError(ERROR_TRANSFER, String.valueOf(e.getMessage())));
                return;
            } finally {
                // Disconnects after both a finished save and an IOException.
                c.disconnect();
            }
            if (done < 0) {
                return;
            }
            // With a known total, any other length fails. For example, 400 of 500 gives "size 400
            // of 500" as ERROR_BAD_FILE, and the .part file is left in place.
            if (total > 0 && done != total) {
                String message = "size " + done + " of " + total;
                tell(l -> l.onDownloadError(ERROR_BAD_FILE, message));
                return;
            }
            long size = done;
            // A final progress of size over size goes out even when the total was unknown.
            tell(l -> l.onDownloadProgress(size, size));
            // isCompleted turns true only after this rename, since it checks the final name.
            if (!part.renameTo(new File(dir, current.fileName))) {
                tell(l -> l.onDownloadError(ERROR_TRANSFER, "rename failed"));
                return;
            }
            tell(Listener::onDownloadComplete);
        }
    }
}
