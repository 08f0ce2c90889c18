/*
 * Supplies the downloader library's network connection on top of HttpURLConnection. openConnection
 * must run first: it asks the plugin manager for an alternative IP for the URL and, if it gets
 * one, swaps the host for that IP while sending the real name in the Host header. The library then
 * uses setBody, connect, getResponseCode and read on the same connection. read opens a buffered
 * input stream on first use, and disconnect closes that stream before dropping the connection.
 */
package com.alibaba.cloudgame.plugin.download;

import android.text.TextUtils;

import com.alibaba.cloudgame.ACGGamePaaSService;
import com.alibaba.cloudgame.base.utils.LogUtil;
import com.alibaba.cloudgame.plugin.httpclient.HttpsHelper;
import com.taobao.downloader.engine.LoaderEngine;
import com.taobao.downloader.inner.INetConnection;
import com.taobao.downloader.util.LoaderUtil;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class DownloadNetConnection implements INetConnection {
    public static final String TAG = "CGDownloaderHelper";
    public HttpURLConnection mHttpURLConnection;
    public InputStream mInputStream;
    public String targetUrl;
    public String requestMethod;
    public String requestUrl;

    @Override
    public void openConnection(String method, String requestUrl, int connectTimeout, int readTimeout, boolean instanceFollowRedirects) throws IOException {
        this.requestUrl = requestUrl;
        URL url = new URL(requestUrl);
        String hostName = url.getHost();
        requestMethod = method;
        String requestUrlIP;
        if(ACGGamePaaSService.getCGPluginManager() != null) {
            // An empty result means there is no alternative address, and the original URL is
            // opened unchanged.
            requestUrlIP = ACGGamePaaSService.getCGPluginManager().getDnsIpAfterFailure(requestUrl);
            // IPv6 literals need brackets to sit in a URL host, for example "2001:db8::1" becomes
            // "[2001:db8::1]".
            requestUrlIP = wrapIpv6Host(requestUrlIP);
        } else {
            requestUrlIP = "";
        }

        if (TextUtils.isEmpty(requestUrlIP)) {
            targetUrl = requestUrl;
            mHttpURLConnection = (HttpURLConnection) url.openConnection();
        } else {
            targetUrl = requestUrl.replaceFirst(hostName, requestUrlIP);
            URL ipUrl = new URL(targetUrl);
            mHttpURLConnection = (HttpURLConnection) (ipUrl.openConnection());
        }
        LogUtil.e("openConnection", "targetUrl=" + targetUrl + ",url = " + requestUrl);
        // The protocol is unchanged by the host swap, so the cast holds for both url and ipUrl.
        if (url.getProtocol().equals("https")) {
            ((HttpsURLConnection) mHttpURLConnection).setHostnameVerifier(new HttpsHelper.HostnameVerifierImpl());
        }
        // The original host name goes in the Host header, so the server still sees it when the URL
        // holds an IP. It must be added before connecting.
        addRequestProperty("Host", url.getHost());
        mHttpURLConnection.setRequestMethod(method);
        mHttpURLConnection.setUseCaches(false);
        //设置是否从httpUrlConnection 读入，默认为true, 可以不用设置
        mHttpURLConnection.setDoInput(true);
        mHttpURLConnection.setConnectTimeout(connectTimeout);
        mHttpURLConnection.setReadTimeout(readTimeout);
        mHttpURLConnection.setInstanceFollowRedirects(instanceFollowRedirects);
    }

    @Override
    public void setBody(String contentType, byte[] bytes) throws IOException {
        if (!TextUtils.isEmpty(contentType)) {
            mHttpURLConnection.addRequestProperty("Content-Type", contentType);
        }
        // A null or empty body sends nothing. setDoOutput must be set before getOutputStream is
        // requested.
        if (bytes != null && bytes.length > 0) {
            mHttpURLConnection.setDoOutput(true);
            DataOutputStream dos = new DataOutputStream(mHttpURLConnection.getOutputStream());
            dos.write(bytes);
            dos.flush();
            LoaderUtil.close(dos);
        }
    }

    @Override
    public int getResponseCode() throws IOException {
        return mHttpURLConnection.getResponseCode();
    }

    @Override
    public int read(byte[] bytes) throws IOException {
        // The first call wraps the response stream in a buffer of
        // LoaderEngine.DEFAULT_BUFFER_SIZE, and later calls reuse it. The return value follows
        // InputStream.read, with -1 at end of stream.
        if (mInputStream == null) {
            InputStream is = mHttpURLConnection.getInputStream();
            if (is != null) {
                mInputStream = new BufferedInputStream(
                        is, LoaderEngine.DEFAULT_BUFFER_SIZE);
            } else {
                throw new IOException("getInputStream is null");
            }
        }
        return mInputStream.read(bytes);
    }

    @Override
    public String getHeaderField(String header) {
        return mHttpURLConnection.getHeaderField(header);
    }

    @Override
    public void addRequestProperty(String name, String value) {
        mHttpURLConnection.addRequestProperty(name, value);
    }

    @Override
    public void connect() throws IOException {
        mHttpURLConnection.connect();
    }

    @Override
    public void disconnect() {
        if (mInputStream != null) {
            // Close errors are ignored so that the connection is still disconnected afterwards.
            try {
                mInputStream.close();
            } catch (Throwable ignored) {
            }
        }
        if (mHttpURLConnection != null) {
            mHttpURLConnection.disconnect();
        }
    }

    public static String wrapIpv6Host(String ipAddress) {
        if (isIpLiteral(ipAddress) && ipAddress.contains(":")
                && !ipAddress.contains("[")) {
            return String.format("[%s]", ipAddress);
        } else {
            return ipAddress;
        }
    }

    public static boolean isIpLiteral(String ipAddress) {
        // A leading digit or any colon counts as a literal, so a host name that begins with a
        // digit also passes. Null and empty strings give false.
        if (!TextUtils.isEmpty(ipAddress)) {
            if (Character.isDigit(ipAddress.charAt(0))) {
                return true;
            } else if (ipAddress.contains(":")) {
                return true;
            }
        }
        return false;
    }
}
