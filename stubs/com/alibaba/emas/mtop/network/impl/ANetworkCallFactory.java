/*
 * Stand-in for the EMAS MTOP network library (com.alibaba.emas.mtop, not served here): calls over
 * HttpURLConnection.
 */
package com.alibaba.emas.mtop.network.impl;

import android.content.Context;

import com.alibaba.emas.mtop.network.Call;
import com.alibaba.emas.mtop.network.NetworkCallback;
import com.alibaba.emas.mtop.network.domain.Request;
import com.alibaba.emas.mtop.network.domain.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ANetworkCallFactory implements Call.Factory {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "mtop-call");
        thread.setDaemon(true);
        return thread;
    });
    public final Context context;

    public ANetworkCallFactory(Context context) {
        this.context = context;
    }

    @Override
    public Call newCall(Request request) {
        return new HttpCall(request);
    }

    static final class HttpCall implements Call {
        private final Request request;
        private volatile HttpURLConnection connection;
        private volatile boolean canceled;

        HttpCall(Request request) {
            this.request = request;
        }

        @Override
        public Request request() {
            return request;
        }

        /** The answer, or a Response with code -1 and the error as message when the call fails. */
        @Override
        public Response execute() {
            Response response = new Response();
            try {
                response = send();
            } catch (IOException e) {
                response.code = -1;
                response.message = e.toString();
            }
            return response;
        }

        private Response send() throws IOException {
            if (canceled) {
                throw new IOException("canceled");
            }
            HttpURLConnection c = (HttpURLConnection) new URL(request.url).openConnection();
            connection = c;
            try {
                c.setConnectTimeout(request.connectTimeoutMills);
                c.setReadTimeout(request.readTimeoutMills);
                c.setRequestMethod(request.method);
                for (Map.Entry<String, String> header : request.headers.entrySet()) {
                    c.setRequestProperty(header.getKey(), header.getValue());
                }
                if (request.body != null) {
                    c.setDoOutput(true);
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(request.body);
                    }
                }
                Response response = new Response();
                response.code = c.getResponseCode();
                response.message = c.getResponseMessage();
                InputStream in = response.code >= 400 ? c.getErrorStream() : c.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (in != null) {
                    try (InputStream stream = in) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = stream.read(buffer)) > 0; ) {
                            body.write(buffer, 0, n);
                        }
                    }
                }
                response.body = body.toByteArray();
                return response;
            } finally {
                c.disconnect();
            }
        }

        @Override
        public void enqueue(NetworkCallback callback) {
            EXECUTOR.execute(() -> {
                try {
                    Response response = send();
                    if (callback != null) {
                        callback.onResponse(this, response);
                    }
                } catch (IOException e) {
                    if (callback != null) {
                        callback.onFailure(this, e);
                    }
                }
            });
        }

        @Override
        public void cancel() {
            canceled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }
    }
}
