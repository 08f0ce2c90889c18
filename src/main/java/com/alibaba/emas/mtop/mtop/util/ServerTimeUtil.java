/*
 * Fetches the server's current timestamp over HTTP. getServerTime builds a URL from the config's
 * domain and entrance, and uses HTTPS only when the host is not an IPv4 literal and the global SSL
 * switch is on. It sends a GET with 5-second timeouts and parses a JSON "timestamp" field, using
 * readAll to gather the body. A 404 yields -1; other failures throw.
 */
package com.alibaba.emas.mtop.mtop.util;

import com.alibaba.emas.mtop.common.util.TBSdkLog;
import com.alibaba.emas.mtop.mtop.domain.ProtocolEnum;
import com.alibaba.emas.mtop.mtop.global.MtopConfig;
import com.alibaba.emas.mtop.mtop.global.SwitchConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerTimeUtil {
    public static final String TAG = "ServerTimeUtil";
    public static Pattern ipv4Pattern = Pattern.compile("^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$");

    /**
     * Joins every line into one builder; readLine strips line terminators, so a multi-line body is
     * concatenated with no separators. The reader is not closed here; the caller closes it.
     */
    public static StringBuilder readAll(BufferedReader bufReader) throws IOException {
        String line = null;
        StringBuilder sb = new StringBuilder();
        while ((line = bufReader.readLine()) != null) {
            sb.append(line);
        }
        return sb;
    }

    /**
     * 获取服务器时间
     */
    public static long getServerTime(MtopConfig mtopConfig) throws IOException, JSONException {
        HttpURLConnection connection = null;
        InputStream httpStream = null;
        BufferedReader breader = null;
        try {
            StringBuilder spBuilder = new StringBuilder(64);
            String domain = mtopConfig.mtopDomain;
            String host;
            if (domain.contains(":")) {
                host = domain.substring(0, domain.indexOf(":"));
            } else {
                host = domain;
            }

            boolean domainIsAnIp = false;
            if (host != null && host.length() >= 7 && host.length() <= 15
                    && !host.equals("") && ipv4Pattern.matcher(host).matches()) {
                domainIsAnIp = true;
            }
            // IP-literal hosts always get plain HTTP even with the SSL switch on; hostnames get
            // HTTPS only when the switch is on.
            String protocol = (domainIsAnIp == false && SwitchConfig.getInstance().isGlobalSpdySslSwitchOpen()) ? ProtocolEnum.HTTPSECURE.getProtocol() : ProtocolEnum.HTTP.getProtocol();

            spBuilder.append(protocol).append(domain).append("/").append(mtopConfig.entrance)
                    .append("/emas.common.getTimestamp");
            String url = spBuilder.toString();

            if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable)) {
                TBSdkLog.d(TAG, url);
            }
            URL uri = new URL(url);
            connection = (HttpURLConnection) uri.openConnection();
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            // For any non-200 code the error stream is read so its body can go into the exception
            // message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                httpStream = connection.getErrorStream();
                // An error answer with no body has no error stream.
                String retStr = "";
                if (httpStream != null) {
                    breader = new BufferedReader(new InputStreamReader(httpStream, "UTF-8"));
                    retStr = readAll(breader).toString();
                }
                // Returning -1 tells the caller the server lacks the timestamp API, as distinct
                // from other errors, which throw.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    // 服务器不支持此API接口
                    if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable)) {
                        TBSdkLog.d(TAG, "getTimestamp return 404, server not support ");
                    }
                    return -1;
                } else {
                    throw new IOException("http request fail " + connection.getResponseCode() + " " + retStr);
                }
            } else {
                httpStream = connection.getInputStream();
                breader = new BufferedReader(new InputStreamReader(httpStream, "UTF-8"));
                String retStr = readAll(breader).toString();

                if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable)) {
                    TBSdkLog.d(TAG, "response is " + retStr);
                }

                // A body that is not a JSON object throws JSONException; a non-numeric timestamp
                // makes parseLong throw NumberFormatException.
                JSONObject json = new JSONObject(retStr);
                if (json.has("timestamp")) {
                    return Long.parseLong(json.optString("timestamp"));
                } else {
                    String errStr = "http request success， but format error " + retStr;
                    throw new IOException(errStr);
                }
            }
        } finally {
            // Runs on every path, including the -1 return and thrown exceptions; close failures
            // are ignored so they cannot replace the result or the original exception.
            if (connection != null) {
                connection.disconnect();
            }
            try {
                if (httpStream != null) {
                    httpStream.close();
                }
                if (breader != null) {
                    breader.close();
                }
            } catch (IOException ex) {
                // 什么都不做
            }
        }
    }

}
