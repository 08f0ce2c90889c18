package com.alibaba.cloudgame.plugin.httpclient;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * HTTPS helpers of the SDK's downloads.
 */
public class HttpsHelper {

    /** Checks the certificate against the host name with the platform's verifier. */
    public static class HostnameVerifierImpl implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }
}
