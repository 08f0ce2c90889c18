/*
 * Sends each request as one task on a shared pool of daemon threads. A task builds the URL and
 * body from the request's method and params. It merges the login headers for the API host with the
 * request's own headers, then reads the answer. A non-2xx code is turned into a failure, and a 2xx
 * body is parsed into the type T fixed by the request's subclass. Both success and failure
 * callbacks are posted to the main-thread handler.
 */
package com.netease.android.cloudgame.network;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.cloud.game.core.log.Logger;
import app.net.CGService;
import app.push.session.LoginSessionStore;

/**
 * The app's HTTP client: a request is sent on a worker thread over HttpURLConnection, its JSON
 * body is parsed with Gson into the request's type T, and the success or failure callback runs on
 * the main thread.
 */
public final class SimpleHttp {
    private static final String TAG = "SimpleHttp";
    private static final Gson GSON = new Gson();
    /**
     * A cached pool starts a new thread whenever all threads are busy, so requests do not wait
     * behind each other. Daemon threads do not keep the JVM alive.
     */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "SimpleHttp");
        t.setDaemon(true);
        return t;
    });

    /** Failure codes that are not HTTP or API codes. */
    public static final int CODE_NETWORK = -1;
    /**
     * CODE_PARSE is used for a 2xx body that Gson cannot read. CODE_NETWORK covers any exception
     * while connecting, sending or reading. Server failures keep their HTTP or JSON code instead.
     */
    public static final int CODE_PARSE = -2;

    public static final SimpleHttp INSTANCE = new SimpleHttp();
    /**
     * The shared client that every send method enqueues on.
     */
    public static final Client client = new Client();

    /** Runs on the main thread. */
    public final Handler handler = new Handler(Looper.getMainLooper());

    private SimpleHttp() {
    }

    public interface SuccessCallback<T> {
        void onSuccess(T response);
    }

    public interface FailureCallback {
        void onFailure(int code, String message);
    }

    /** Base type of the parsed answers. */
    public static class Response {
    }

    /** A GET request; params go into the query. */
    public static class Request<T> {
        public final String url;
        public String method = "GET";
        /**
         * Insertion-ordered, so query parameters keep the order in which they were put in.
         */
        public final Map<String, Object> params = new LinkedHashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        /** The request body, sent as JSON when set. */
        public String body;
        public SuccessCallback<T> successCallback;
        public FailureCallback failureCallback;
        /** Gets the raw body of a successful answer. */
        public SuccessCallback<String> responseCallback;

        public Request(String url) {
            this.url = url;
        }

        String fullUrl() {
            // && binds before ||, so only GET or DELETE with params get a query. For example, GET
            // with {a=1} gives url?a=1, while POST keeps the plain url and sends the params as the
            // body.
            if (!"GET".equals(method) && !"DELETE".equals(method) || params.isEmpty()) {
                return url;
            }
            Uri.Builder b = Uri.parse(url).buildUpon();
            for (Map.Entry<String, Object> e : params.entrySet()) {
                b.appendQueryParameter(e.getKey(), String.valueOf(e.getValue()));
            }
            return b.build().toString();
        }

        String bodyToSend() {
            if (body != null) {
                return body;
            }
            // Without a body, POST and any other method send the params map as JSON, giving "{}"
            // when it is empty. GET and DELETE send no body.
            return "GET".equals(method) || "DELETE".equals(method) ? null : GSON.toJson(params);
        }

        /** The type the answer is parsed into: T as the request's class fixes it. */
        Type responseType() {
            // Walks from the runtime class up toward Request. For a class A extends
            // JsonRequest<UserInfoResponse>, the generic superclass JsonRequest<UserInfoResponse>
            // yields UserInfoResponse. A type-variable argument is skipped and the walk moves one
            // class higher. A plain new Request<T>(url) has no subclass, so the loop does not run
            // at all.
            for (Class<?> c = getClass(); c != null && c != Request.class; c = c.getSuperclass()) {
                Type sup = c.getGenericSuperclass();
                if (sup instanceof ParameterizedType) {
                    Type raw = ((ParameterizedType) sup).getRawType();
                    if (raw instanceof Class && Request.class.isAssignableFrom((Class<?>) raw)) {
                        Type arg = ((ParameterizedType) sup).getActualTypeArguments()[0];
                        if (arg instanceof Class || arg instanceof ParameterizedType) {
                            return arg;
                        }
                    }
                }
            }
            // When no type is found, the body is parsed into a bare Response.
            return Response.class;
        }
    }

    /** A POST request with a JSON body (body, or else the params as a JSON object). */
    public static class JsonRequest<T> extends Request<T> {
        public JsonRequest(String url) {
            super(url);
            method = "POST";
        }

        public static void send(Request<?> request) {
            client.enqueue(request);
        }
    }

    public static class DeleteRequest<T> extends Request<T> {
        public DeleteRequest(String url) {
            super(url);
            method = "DELETE";
        }
    }

    public static final class Client {
        public static void send(Request<?> request) {
            client.enqueue(request);
        }

        public void enqueue(Request<?> request) {
            WORKERS.execute(() -> run(request));
        }
    }

    private static <T> void run(Request<T> request) {
        int code;
        String text;
        try {
            // Connect timeout is 10s and read timeout is 15s. Any exception up to the end of
            // reading the body ends in CODE_NETWORK.
            HttpURLConnection conn = (HttpURLConnection) new URL(request.fullUrl()).openConnection();
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(15_000);
            conn.setRequestMethod(request.method);
            conn.setRequestProperty("Accept", "application/json");
            // Keys are case-insensitive, so a request header replaces a session header with the
            // same name in any letter case instead of both being sent.
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            // a request to the app's API host carries the login session's headers, unless it sets one itself
            if (Uri.parse(CGService.current.getHost()).getEncodedAuthority().equals(Uri.parse(request.url).getEncodedAuthority())) {
                headers.putAll(LoginSessionStore.getInstance().getAuthHeaders());
            }
            headers.putAll(request.headers);
            for (Map.Entry<String, String> e : headers.entrySet()) {
                conn.setRequestProperty(e.getKey(), e.getValue());
            }
            String out = request.bodyToSend();
            if (out != null) {
                conn.setDoOutput(true);
                // Set after the header loop, so it overrides any Content-Type the request
                // supplied.
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(out.getBytes(StandardCharsets.UTF_8));
                }
            }
            code = conn.getResponseCode();
            // For codes 400 and up the body is on the error stream, which may be null; in that
            // case the text is empty.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            text = in == null ? "" : read(in);
            conn.disconnect();
        } catch (Exception e) {
            Logger.warn(TAG, request.method, request.url, "failed:", e);
            fail(request, CODE_NETWORK, String.valueOf(e.getMessage()));
            return;
        }
        // Any non-2xx code fails. A JSON object body can refine the failure: 403 with
        // {"code":1001,"msg":"x"} becomes failure 1001 with "x". Among errmsg, msg and message,
        // the first one present is used.
        if (code < 200 || code >= 300) {
            int apiCode = code;
            String message = text;
            try {
                JsonElement el = JsonParser.parseString(text);
                if (el.isJsonObject()) {
                    JsonObject o = el.getAsJsonObject();
                    if (o.has("code")) apiCode = o.get("code").getAsInt();
                    for (String k : new String[]{"errmsg", "msg", "message"}) {
                        if (o.has(k)) {
                            message = o.get(k).getAsString();
                            break;
                        }
                    }
                }
            } catch (RuntimeException ignored) {
                // not JSON: the HTTP code and the text are passed on
            }
            fail(request, apiCode, message);
            return;
        }
        T parsed = null;
        // The body is parsed only when there is a successCallback. A request with just a
        // responseCallback gets the raw text even when it is not JSON.
        if (request.successCallback != null) {
            try {
                // When T is String, it gets the text as is. An empty body is parsed as "{}", which
                // gives an object with default fields instead of null.
                Type type = request.responseType();
                @SuppressWarnings("unchecked")
                T value = type == String.class ? (T) text : GSON.fromJson(text.isEmpty() ? "{}" : text, type);
                parsed = value;
            } catch (RuntimeException e) {
                Logger.warn(TAG, request.url, "unparsable answer:", e);
                fail(request, CODE_PARSE, String.valueOf(e.getMessage()));
                return;
            }
        }
        final T result = parsed;
        final String raw = text;
        // Both callbacks run on the main thread, the raw-text one first.
        INSTANCE.handler.post(() -> {
            if (request.responseCallback != null) {
                request.responseCallback.onSuccess(raw);
            }
            if (request.successCallback != null) {
                request.successCallback.onSuccess(result);
            }
        });
    }

    private static void fail(Request<?> request, int code, String message) {
        // With no failure callback, nothing is posted.
        FailureCallback cb = request.failureCallback;
        if (cb != null) {
            INSTANCE.handler.post(() -> cb.onFailure(code, message));
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        // Closes the stream it is given. The whole body is decoded as UTF-8 only after it has been
        // read fully, so multibyte characters split across 8 KB chunks stay intact.
        try (InputStream is = in) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            return bo.toString("UTF-8");
        }
    }
}
