/*
 * Makes blocking HTTP calls over HttpURLConnection, with open building every connection and, when
 * an ip is given, dialing it while the real host goes in the Host header. request reads a whole
 * GET body as text; call sends a GET or a form POST and hands the live body stream to the
 * callback. saveBody writes an answered body into a file from an offset on, and each request and
 * call ends by disconnecting, so callbacks must finish with the response before they return.
 */
package com.alibaba.cloudgame.plugin.httpclient;

import android.text.TextUtils;

import com.alibaba.cloudgame.base.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * The SDK's plain HTTP client over HttpURLConnection. Calls run on the caller's thread and call
 * back before they return; a given ip replaces the URL's host and the host goes in the Host header.
 */
public class CGHttpClient {
    public static final String TAG = "CGHttpClient";
    /**
     * Used for both the connect and the read timeout, 15000 ms each.
     */
    public static final int TIMEOUT_MILLIS = 15 * 1000;

    /** GET url; the body as text to onSuccess. */
    public static void request(String url, HttpCallbacks.StringCallback callback) {
        HttpURLConnection conn = null;
        String body = null;
        // Stays -1 unless a response code arrives, which is what onFailure gets when the request
        // never got an answer.
        int code = -1;
        String error = null;
        try {
            conn = open(url, null, "GET");
            code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                // Decodes only after the whole body is buffered, so a multi-byte character split
                // across two 4096-byte reads still decodes correctly.
                body = out.toString("UTF-8");
            } else {
                error = "response code " + code;
            }
        } catch (Exception e) {
            code = -1;
            error = String.valueOf(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // The callback runs after finally, so the connection is already closed and an exception
        // the callback throws is not caught here.
        if (body != null) {
            callback.onSuccess(body);
        } else {
            LogUtil.e(TAG, "request " + url + " fail: " + error);
            callback.onFailure(code, error);
        }
    }

    /** GET url (through ip when given); an HttpResult to onSuccess. */
    public static void send(String url, String ip, Map<String, String> params, HttpCallbacks.ResponseCallback callback) {
        call(url, ip, "GET", null, callback);
    }

    /** POST params as a form body to url (through ip when given); an HttpResult to onSuccess. */
    public static void sendWithParams(String url, String ip, Map<String, String> params, HttpCallbacks.ResponseCallback callback) {
        StringBuilder form = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                // Entries a="x y" and b=null give "a=x+y&b=null", in the map's iteration order; a
                // null map or an encoding error ends in onFailure(-1) with no request made.
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (Exception e) {
            callback.onFailure(-1, String.valueOf(e));
            return;
        }
        call(url, ip, "POST", form.toString(), callback);
    }

    private static void call(String url, String ip, String method, String form, HttpCallbacks.ResponseCallback callback) {
        HttpURLConnection conn = null;
        try {
            conn = open(url, ip, method);
            if (form != null) {
                // Output must be enabled and the body written before getResponseCode, since asking
                // for the code sends the request.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.flush();
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                LogUtil.e(TAG, method + " " + url + " fail, response code " + code);
                callback.onFailure(code, "response code " + code);
                return;
            }
            HttpResult result = new HttpResult();
            result.body = conn.getInputStream();
            result.contentLength = conn.getContentLengthLong();
            // onSuccess runs inside the try, so an exception it throws is caught here and the same
            // callback then gets onFailure(-1, ...).
            callback.onSuccess(result);
        } catch (Exception e) {
            LogUtil.e(TAG, method + " " + url + " fail: " + e);
            callback.onFailure(-1, String.valueOf(e));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Told of the bytes the file holds after each chunk; false stops the transfer. */
    public interface Progress {
        boolean onWritten(long done);
    }

    /**
     * Writes an answered connection's body into file from offset on (the file cut there); returns
     * the bytes the file holds, or -1 when progress stopped the transfer.
     */
    public static long saveBody(HttpURLConnection conn, File file, long offset, Progress progress) throws IOException {
        try (InputStream in = conn.getInputStream(); RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Cutting the file to offset drops bytes past it from an earlier try, so the body
            // lands right after the kept part; a shorter file is lengthened to offset.
            out.setLength(offset);
            out.seek(offset);
            byte[] buf = new byte[16 * 1024];
            // Counts the kept bytes too, so with offset 1000 and a first 16384-byte chunk
            // onWritten gets 17384.
            long done = offset;
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                done += n;
                if (progress != null && !progress.onWritten(done)) {
                    // Returning -1 still closes both the stream and the file through
                    // try-with-resources.
                    return -1;
                }
            }
            return done;
        }
    }

    public static HttpURLConnection open(String url, String ip, String method) throws Exception {
        URL u = new URL(url);
        String host = u.getHost();
        if (!TextUtils.isEmpty(ip)) {
            // getPort is -1 when the URL names none, which keeps the scheme's default port;
            // getFile keeps the path and query.
            u = new URL(u.getProtocol(), ip, u.getPort(), u.getFile());
        }
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        if (!TextUtils.isEmpty(ip)) {
            // Set only when an ip was given, so the server still sees the original host name.
            conn.setRequestProperty("Host", host);
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setHostnameVerifier(new HttpsHelper.HostnameVerifierImpl());
            }
        }
        conn.setRequestMethod(method);
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        conn.setUseCaches(false);
        return conn;
    }
}
