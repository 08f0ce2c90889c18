/*
 * Fetches URLs over HttpURLConnection and saves downloads to disk. The static httpClient opens the
 * connection and sends postData as a form-encoded POST body when present. It hands the stream of a
 * 200 response to its listener and reports anything else as an error. For https URLs it installs
 * an SSL context built from the shared TrustManagerHolder trust manager, plus a HostVerifier tied
 * to the URL's host. The static fileDownloader calls whatever httpClient currently holds and
 * copies that stream into dir/fileName. The remaining helpers check IP literals, rewrite a URI's
 * host, encode form bodies and query connectivity.
 */
package app.net.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import app.plugin.util2.CommonUtils;
import app.update.TrustManagerHolder;

@SuppressWarnings("unused")
public class Downloader {

    public static final String TAG = CommonUtils.formatTag("Downloader");

    /**
     * Results reach the caller only through responseListener, and exceptions inside an attempt are
     * passed to onError. URI.create above the loop can still throw IllegalArgumentException for a
     * malformed url.
     */
    public static HttpClient httpClient = new HttpClient() {
        @Override
        public void download(final String url, final Map<String, String> postData, ResponseListener responseListener) {
            URI uri = URI.create(url);
            String host = uri.getHost();
            HostVerifier hostVerifier = new HostVerifier(host);

            // Every pass ends at the return below unless a continue begins another attempt with i
            // increased.
            for (int i = 0; ; i++) {
                String originalHost = null;

                try {
                    if (i > 0 && !TextUtils.isEmpty(null) && !isIpAddress(host)) {
                        originalHost = host;
                        uri = rebuildUri(uri, null);
                    }

                    URL u = uri.toURL();
                    URLConnection connection = u.openConnection();
                    HttpURLConnection httpConn = (HttpURLConnection) connection;

                    // The scheme test uses the original url string. For an https URL
                    // openConnection returns an HttpsURLConnection, which the cast relies on.
                    if (url.startsWith("https://")) {
                        HttpsURLConnection httpsConn = (HttpsURLConnection) connection;
                        // Double-checked locking on the TrustManagerHolder class creates the
                        // shared holder once, and later requests reuse it.
                        if (TrustManagerHolder.instance == null) {
                            synchronized (TrustManagerHolder.class) {
                                if (TrustManagerHolder.instance == null) {
                                    TrustManagerHolder.instance = new TrustManagerHolder();
                                }
                            }
                        }
                        TrustManager[] trustManagers = new TrustManager[]{TrustManagerHolder.instance.trustManager};
                        SSLContext sslContext = null;
                        try {
                            sslContext = SSLContext.getInstance("SSL");
                            // Only trust managers are supplied here; the key manager argument is
                            // null.
                            sslContext.init(null, trustManagers, new SecureRandom());
                        } catch (KeyManagementException e) {
                            e.printStackTrace();
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }
                        httpsConn.setSSLSocketFactory(sslContext.getSocketFactory());
                        httpsConn.setHostnameVerifier(hostVerifier);
                        httpConn = httpsConn;
                    }

                    // The connect step waits up to 15 seconds and each read up to 10 seconds. A
                    // timeout surfaces as an exception handled by the catch below.
                    httpConn.setConnectTimeout(15 * 1000);
                    httpConn.setReadTimeout(10 * 1000);
                    if (!TextUtils.isEmpty(originalHost)) {
                        httpConn.setRequestProperty("Host", originalHost);
                    }
                    // A null or empty postData map leaves the request as the default GET.
                    // Otherwise buildQuery's output is written as UTF-8 bytes, which has to happen
                    // before getResponseCode sends the request.
                    if (postData != null && !postData.isEmpty()) {
                        httpConn.setRequestMethod("POST");
                        httpConn.setDoOutput(true);
                        String postBody = buildQuery(postData);
                        OutputStream outStrm = httpConn.getOutputStream();
                        outStrm.write(postBody.getBytes("utf-8"));
                        outStrm.flush();
                    }

                    int httpCode = httpConn.getResponseCode();
                    // Only status 200 counts as success, and the listener receives the live input
                    // stream and is responsible for closing it. getContentLength is -1 when the
                    // server sends no length.
                    if (httpCode == HttpURLConnection.HTTP_OK) {
                        responseListener.onSuccess(
                                new HttpResponse(connection.getInputStream(), connection.getContentLength()));
                    } else {
                        httpConn.disconnect();
                        if (i == 0 && !TextUtils.isEmpty(null)) {
                            continue;
                        }

                        responseListener.onError(new Exception("access url: " + url + " fail, response code " + httpCode));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (i == 0 && !TextUtils.isEmpty(null)) {
                        continue;
                    }

                    responseListener.onError(e);
                }

                return;
            }
        }
    };

    public static FileDownloader fileDownloader = new FileDownloader() {

        // Percentage of bytes written, updated after each buffer. It is one field shared by every
        // download made through this instance.
        public int progress;

        @Override
        public void downloadFile(String fileUrl, final String dir, final String fileName, final FileListener listener) {
            // When url, dir or fileName is empty or httpClient is null, the method returns without
            // calling the listener at all.
            if (!TextUtils.isEmpty(fileUrl) && httpClient != null && !TextUtils.isEmpty(dir) && !TextUtils.isEmpty(fileName)) {
                try {
                    httpClient.download(fileUrl, null, new HttpClient.ResponseListener() {
                        public void onSuccess(HttpResponse response) {
                            int length = response.contentLength;
                            File dirFile = new File(dir);
                            // Missing parent directories are created before the file is opened,
                            // and FileOutputStream overwrites an existing file of the same name.
                            if (!dirFile.exists()) {
                                dirFile.mkdirs();
                            }

                            File file = new File(dirFile, fileName);
                            InputStream inputStream = null;
                            FileOutputStream fileOutputStream = null;
                            byte[] buf = new byte[1024];

                            try {
                                inputStream = response.stream;
                                fileOutputStream = new FileOutputStream(file);
                                int len = 0;

                                int count;
                                while ((count = inputStream.read(buf)) != -1) {
                                    fileOutputStream.write(buf, 0, count);
                                    len += count;
                                    // Multiplying in long keeps len * 100 from overflowing int
                                    // once len passes about 21 MB. For example, 512 bytes written
                                    // of 2048 gives 25.
                                    progress = (int) (len * 100L / length);
                                }

                                fileOutputStream.flush();
                            } catch (Exception e) {
                                Log.e(TAG, "onFinished error!", e);
                                file.delete();
                                listener.onError(e);
                                file = null;
                            } finally {
                                // Both streams are closed on every path, including the response
                                // stream this listener received.
                                CommonUtils.closeQuietly(inputStream);
                                CommonUtils.closeQuietly(fileOutputStream);
                            }

                            if (file != null) {
                                listener.onFinished(file);
                            }

                        }

                        public void onError(Exception e) {
                            Log.e(TAG, "onError: ", e);
                            listener.onError(e);
                        }
                    });
                } catch (Exception e) {
                    // Catches anything download throws synchronously, such as
                    // IllegalArgumentException from URI.create for a malformed url.
                    listener.onError(e);
                }

            }
        }
    };

    /**
     * Accepts a TLS peer only when its hostname exactly equals host or altHost, compared
     * case-sensitively by String.equals. altHost stays null unless a caller assigns it, and a null
     * or empty hostname is rejected.
     */
    public static class HostVerifier implements HostnameVerifier {

        public String host;
        public String altHost;

        public HostVerifier(String host) {
            this.host = host;
        }

        @Override
        public boolean verify(String hostName, SSLSession session) {
            if (TextUtils.isEmpty(hostName)) {
                return false;
            }
            return hostName.equals(this.host) || hostName.equals(this.altHost);
        }
    }

    public static boolean isIpAddress(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }

        String regex = "((25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){4}";
        if (Pattern.matches(regex, ip + ".")) {
            return true;
        }

        if ("::".equals(ip)) {
            return true;
        }

        // A full IPv6 address needs eight groups of one to four hex digits, and the appended colon
        // gives the last group its separator.
        regex = "(([\\da-fA-F]{1,4}):){8}";
        if (Pattern.matches(regex, ip + ":")) {
            return true;
        }

        // For a compressed address, the halves around "::" are rejoined with one colon and must
        // form one to seven groups. For example, fe80::1 becomes fe80:1: and ::1 becomes 1:, and
        // both are accepted.
        String[] split = ip.split("::");
        if (split.length == 2) {
            String ipPart = (split[0] != null && split[0].length() > 0 ? split[0] + ":" : "") + split[1];
            regex = "(([\\da-fA-F]{1,4}):){1,7}";
            return Pattern.matches(regex, ipPart + ":");
        }

        return false;
    }

    public static URI rebuildUri(URI uri, String newHost) {
        StringBuilder sb = new StringBuilder(uri.toString().length());
        sb.append(uri.getScheme() == null ? "http" : uri.getScheme());
        sb.append("://");
        if (uri.getRawUserInfo() != null) {
            sb.append(uri.getRawUserInfo());
            sb.append('@');
        }

        sb.append(newHost);
        // getPort is -1 when the URI has no explicit port, so the default port is left implicit.
        if (uri.getPort() >= 0) {
            sb.append(':');
            sb.append(uri.getPort());
        }

        if (uri.getRawPath() != null) {
            sb.append(uri.getRawPath());
        }

        if (uri.getRawQuery() != null) {
            sb.append('?');
            sb.append(uri.getRawQuery());
        }

        if (uri.getRawFragment() != null) {
            sb.append('#');
            sb.append(uri.getRawFragment());
        }

        try {
            return new URI(sb.toString());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid host format " + newHost);
        }
    }

    /**
     * Joins UTF-8 URL-encoded key=value pairs with & in the map's iteration order, with spaces
     * encoded as "+". A null value becomes the text null and an empty map gives an empty string;
     * {a: "x y"} gives a=x+y.
     */
    public static String buildQuery(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!isFirst) {
                sb.append("&");
            } else {
                isFirst = false;
            }

            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }

        return sb.toString();
    }

    /**
     * True only when a connectivity service is returned, an active network exists, and that
     * network reports itself available.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        } else {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            return info != null && info.isAvailable() ? true : false;
        }
    }

}
