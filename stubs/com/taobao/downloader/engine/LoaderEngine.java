/*
 * Stand-in for the Taobao downloader library (not served here): downloads one request into
 * cachePath/name over the request's (or the queue's) INetConnection, with the retry policy's
 * retries and timeouts, then finishes the request as COMPLETED or FAILED.
 */
package com.taobao.downloader.engine;

import com.taobao.downloader.api.QueueConfig;
import com.taobao.downloader.api.Request;
import com.taobao.downloader.inner.INetConnection;
import com.taobao.downloader.inner.IRetryPolicy;
import com.taobao.downloader.util.DLog;
import com.taobao.downloader.util.LoaderUtil;
import com.taobao.downloader.util.Md5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

public class LoaderEngine {
    public static final String TAG = "LoaderEngine";
    public static final int DEFAULT_BUFFER_SIZE = 8192;
    public static final int ERROR_PARAM = -10;
    public static final int ERROR_NET = -11;
    public static final int ERROR_MD5 = -12;

    private final QueueConfig config;

    public LoaderEngine(QueueConfig config) {
        this.config = config != null ? config : new QueueConfig();
    }

    public void load(Request request) {
        if (request.checkIsPauseOrCancel()) {
            request.finish();
            return;
        }
        if (!request.verifyUrl() || !request.verifyCachePath()) {
            fail(request, ERROR_PARAM, "invalid url or cache path: " + request);
            return;
        }
        if (request.hitCache()) {
            request.response.fromCache = true;
            request.setStatus(Request.Status.COMPLETED);
            request.finish();
            return;
        }
        if (request.listener != null) {
            request.listener.onStart();
        }
        IRetryPolicy policy = request.retryPolicy != null ? request.retryPolicy : config.retryPolicy;
        int attempts = 1 + (policy != null ? Math.max(0, policy.getRetryCount()) : 0);
        int code = ERROR_NET;
        String msg = "";
        for (int i = 0; i < attempts && !request.checkIsPauseOrCancel(); i++) {
            try {
                code = fetch(request, policy);
                if (code == 0) {
                    request.response.fromCache = false;
                    request.setStatus(Request.Status.COMPLETED);
                    request.finish();
                    return;
                }
                msg = code == ERROR_MD5 ? "md5 mismatch" : "http code " + code;
            } catch (Exception e) {
                code = ERROR_NET;
                msg = String.valueOf(e);
            }
            DLog.w(TAG, "load", request.getSeq(), "attempt", i + 1, "failed:", msg);
        }
        if (request.checkIsPauseOrCancel()) {
            request.finish();
        } else {
            fail(request, code, msg);
        }
    }

    /** 0 when the file is complete, else the HTTP code or ERROR_MD5. */
    private int fetch(Request request, IRetryPolicy policy) throws Exception {
        Class<? extends INetConnection> type = request.netConnection != null ? request.netConnection : config.netConnection;
        INetConnection conn = type.newInstance();
        File dir = new File(request.cachePath);
        dir.mkdirs();
        File part = new File(dir, request.name + ".part");
        FileOutputStream out = null;
        try {
            conn.openConnection(request.method == null ? "GET" : request.method.name(), request.url,
                    policy != null ? policy.getConnectTimeout() : 15000, policy != null ? policy.getReadTimeout() : 15000,
                    request.followRedirects);
            if (request.headers != null) {
                for (Map.Entry<String, String> header : request.headers.entrySet()) {
                    conn.addRequestProperty(header.getKey(), header.getValue());
                }
            }
            conn.setBody(request.bodyContentType, request.body);
            conn.connect();
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                return code;
            }
            long total = parseLong(conn.getHeaderField("Content-Length"));
            out = new FileOutputStream(part);
            byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
            long done = 0;
            int n;
            while ((n = conn.read(buf)) != -1) {
                if (request.checkIsPauseOrCancel()) {
                    return ERROR_NET;
                }
                out.write(buf, 0, n);
                done += n;
                if (request.listener != null) {
                    request.listener.onProgress(done, total > 0 ? total : done);
                }
            }
            out.close();
            out = null;
            File complete = new File(dir, request.name);
            complete.delete();
            if (!part.renameTo(complete)) {
                throw new java.io.IOException("rename " + part + " fail");
            }
            if (request.md5 != null && !request.md5.equalsIgnoreCase(Md5Util.computeFileMD5(complete))) {
                complete.delete();
                return ERROR_MD5;
            }
            return 0;
        } finally {
            LoaderUtil.close(out);
            part.delete();
            conn.disconnect();
        }
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return -1;
        }
    }

    private static void fail(Request request, int code, String msg) {
        request.response.errorCode = code;
        request.response.errorMsg = msg;
        request.setStatus(Request.Status.FAILED);
        request.finish();
    }
}
