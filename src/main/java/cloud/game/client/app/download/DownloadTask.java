/*
 * Each download() call queues one job on a shared cached thread pool. run() hands an existing
 * target back to the listener when isSameFile accepts it. Otherwise fetch() streams the HTTP body
 * into a .part file and reports content length, progress and the outcome through post(). post()
 * moves each callback to the main thread and drops it there when stopped is set or no listener is
 * attached, so stop() and release() also silence callbacks already queued. The stopped flag is
 * shared by every job started on one task.
 */
package cloud.game.client.app.download;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.cloudgame.plugin.httpclient.CGHttpClient;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.cloud.game.core.log.Logger;

/**
 * Downloads one URL to a file on a worker thread (into FILE.part, renamed when complete). The
 * listener is read when each callback runs on the main thread, so it may be set after download().
 */
public final class DownloadTask implements Downloader {
    private static final String TAG = "DownloadTask";
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "DownloadTask");
        t.setDaemon(true);
        return t;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public volatile DownloadListener listener;
    private volatile boolean stopped;

    @Override
    public void download(DownloadRequest request) {
        // Reset so that a task stopped earlier can start a new download.
        stopped = false;
        WORKERS.execute(() -> run(request));
    }

    @Override
    public void stop() {
        stopped = true;
    }

    @Override
    public void release() {
        stopped = true;
        listener = null;
    }

    private void run(DownloadRequest request) {
        File target = new File(request.savePath);
        if (target.isFile()) {
            // isSameFile runs on the main thread, and a mismatch sends the fetch back to a worker
            // thread.
            post(l -> {
                if (l.isSameFile(target)) l.onSuccess(target);
                else WORKERS.execute(() -> fetch(request, target));
            });
            return;
        }
        fetch(request, target);
    }

    private void fetch(DownloadRequest request, File target) {
        File part = new File(target.getPath() + ".part");
        HttpURLConnection conn = null;
        try {
            conn = CGHttpClient.open(request.url, null, "GET");
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                Logger.warn(TAG, request.url, "answered", code);
                post(l -> l.onFailure(DownloadListener.ERROR_HTTP, code));
                return;
            }
            long total = conn.getContentLengthLong();
            // verify is called directly on this worker thread, not through post, and is skipped
            // when no listener is set yet.
            DownloadListener first = listener;
            if (first != null && !first.verify(request.url, total)) {
                post(l -> l.onFailure(DownloadListener.ERROR_VERIFY, code));
                return;
            }
            post(l -> l.onContentLength(total));
            File dir = target.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                post(l -> l.onFailure(DownloadListener.ERROR_FILE, 0));
                return;
            }
            // The callback posts progress and hands !stopped back to saveBody. A negative result
            // ends the fetch with no callback, and the finally block then handles the partial
            // file.
            if (CGHttpClient.saveBody(conn, part, 0, done -> {
                post(l -> l.onProgress(done, total));
                return !stopped;
            }) < 0) {
                return;
            }
            if (!part.renameTo(target)) {
                post(l -> l.onFailure(DownloadListener.ERROR_FILE, 0));
                return;
            }
            post(l -> l.onSuccess(target));
        } catch (Exception e) {
            Logger.warn(TAG, request.url, "failed:", e);
            post(l -> l.onFailure(DownloadListener.ERROR_NETWORK, 0));
        } finally {
            if (conn != null) conn.disconnect();
            // The .part file is deleted only when no target file exists, which covers failures on
            // a fresh download.
            if (part.exists() && !target.exists()) {
                //noinspection ResultOfMethodCallIgnored
                part.delete();
            }
        }
    }

    private interface Call {
        void to(DownloadListener l);
    }

    private void post(Call call) {
        MAIN.post(() -> {
            DownloadListener l = listener;
            if (l != null && !stopped) call.to(l);
        });
    }
}
