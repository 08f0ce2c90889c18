/*
 * Downloads one plugin apk and returns the failure instead of throwing it. call() checks the url,
 * opens a GET through CGHttpClient with the extra headers, requires HTTP 200, saves the body to
 * targetPath + ".tmp", checks its md5 against info.md5 and renames it onto targetPath. The target
 * path only ever receives a file that passed these checks; the temporary file is deleted in every
 * case.
 */
package app.plugin.util;

import android.text.TextUtils;

import com.alibaba.cloudgame.plugin.httpclient.CGHttpClient;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.Callable;

import app.plugin.launch.PluginInfo;

/**
 * Downloads a plugin apk to targetPath. Returns null on success, or the error; a file whose md5
 * differs from the plugin info's is deleted and reported.
 */
public class DownloadTask implements Callable<Exception> {
    public final PluginInfo info;
    public final String url;
    public final String targetPath;
    public final Map<String, String> headers;

    public DownloadTask(PluginInfo info, String url, String targetPath, Map<String, String> headers) {
        this.info = info;
        this.url = url;
        this.targetPath = targetPath;
        this.headers = headers;
    }

    @Override
    public Exception call() {
        File target = new File(targetPath);
        // Sibling temp file, so a partial download never sits at targetPath.
        File tmp = new File(targetPath + ".tmp");
        HttpURLConnection connection = null;
        try {
            if (TextUtils.isEmpty(url)) {
                throw new IOException("no download url for plugin " + info.name);
            }
            connection = CGHttpClient.open(url, null, "GET");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int code = connection.getResponseCode();
            // Only 200 is accepted; a 206 or 304 is an error too.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("download " + url + " fail, http " + code);
            }
            File parent = target.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("mkdirs for " + parent + " fail.");
            }
            CGHttpClient.saveBody(connection, tmp, 0, null);
            // An empty info.md5 skips the check; md5File returns "" on a read error, which fails
            // against any non-empty md5.
            if (!TextUtils.isEmpty(info.md5) && !info.md5.equalsIgnoreCase(Md5Utils.md5File(tmp))) {
                throw new IOException("md5 of " + url + " is not " + info.md5);
            }
            // On failure any existing target is left as it was.
            if (!tmp.renameTo(target)) {
                throw new IOException("rename " + tmp + " to " + target + " fail.");
            }
            return null;
        } catch (Exception e) {
            // Every exception, runtime ones included, becomes the return value.
            return e;
        } finally {
            // After a successful rename there is no tmp left; after a failure this removes the
            // partial file.
            tmp.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
