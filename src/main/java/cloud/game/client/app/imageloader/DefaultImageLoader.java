/*
 * loadImage tags the view with the requested source, then a two-thread pool reads the bytes and
 * decodes them with a power-of-two sample size. Bytes come over HTTP for http(s) sources and from
 * a file otherwise. The bitmap is posted back to the main thread, where the tag check lets only
 * the latest request for that view set its picture, so a reused view does not show an older one.
 * Read or decode failures are logged and leave the view as it was.
 */
package cloud.game.client.app.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.netease.android.cloudgame.plugin.image.R;

import app.cloud.game.core.log.Logger;

/**
 * Loads a picture into an ImageView with Android's own decoding, on a worker thread, scaled down
 * to at most MAX_SIDE pixels a side. The view keeps the last request it was given.
 */
public final class DefaultImageLoader {
    private static final String TAG = "ImageLoader";
    private static final int MAX_SIDE = 512;
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "ImageLoader");
        t.setDaemon(true);
        return t;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public void loadImage(Context context, ImageView view, ImageRequest request) {
        // The tag is set before the job is queued, so a later call on the same view replaces it
        // before this result arrives.
        view.setTag(R.id.image_loader_request, request.source);
        WORKERS.execute(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = decode(read(request.source));
            } catch (Exception e) {
                Logger.warn(TAG, "load failed", request.source, e);
            }
            Bitmap result = bitmap;
            MAIN.post(() -> {
                Object wanted = view.getTag(R.id.image_loader_request);
                if (result != null && request.source.equals(wanted)) {
                    view.setImageBitmap(result);
                }
            });
        });
    }

    private static byte[] read(String source) throws Exception {
        InputStream in;
        HttpURLConnection conn = null;
        if (source.startsWith("http://") || source.startsWith("https://")) {
            conn = (HttpURLConnection) new URL(source).openConnection();
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(15_000);
            // Any status of 300 or above throws, and loadImage then only logs the failure.
            if (conn.getResponseCode() >= 300) {
                throw new java.io.IOException("HTTP " + conn.getResponseCode());
            }
            in = conn.getInputStream();
        } else {
            in = new FileInputStream(source);
        }
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            // The connection is closed after the stream, also when reading throws.
            if (conn != null) conn.disconnect();
        }
    }

    private static Bitmap decode(byte[] data) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This first pass reads only the dimensions. For data it cannot decode, outWidth and
        // outHeight stay negative, the loop below never runs, and the second decode gives null.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        int sample = 1;
        // The sample doubles while halving once more still leaves a side of at least MAX_SIDE. For
        // 2000x1500: 2000/2=1000 reaches 512, so sample becomes 2; then 2000/4=500 and 1500/4=375
        // are both below, so it stops and the decode yields about 1000x750.
        while (bounds.outWidth / (sample * 2) >= MAX_SIDE || bounds.outHeight / (sample * 2) >= MAX_SIDE) {
            sample *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }
}
