/*
 * Stand-in: the app's API server and push channel (the real ones are outside hosts).
 * A small local HTTP server on 127.0.0.1 that each area fills with its routes (<Area>Routes.install()).
 */
package stub.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class ApiServer {
    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    public static final class Call {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        public final String body;

        Call(String method, String path, Map<String, String> query, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path;
        }
    }

    public static final class Reply {
        final int code;
        final byte[] body;
        final String type;

        Reply(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }

        public static Reply json(Object o) {
            String s = o instanceof String ? (String) o : GSON.toJson(o);
            return new Reply(200, s.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        public static Reply status(int code, String body) {
            return new Reply(code, (body == null ? "" : body).getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
        }

        public static Reply bytes(byte[] b, String type) {
            return new Reply(200, b, type);
        }
    }

    static final Gson GSON = new Gson();
    private static final Map<String, Handler> ROUTES = new LinkedHashMap<>();
    private static final List<Call> CALLS = new CopyOnWriteArrayList<>();
    private static final ConcurrentLinkedQueue<String> PUSHES = new ConcurrentLinkedQueue<>();
    private static HttpServer server;
    private static String base;

    private ApiServer() {
    }

    /** Starts the server once (127.0.0.1, a free port), installs all routes, points "cloudgame.host" at it. */
    public static synchronized String start() {
        if (base != null) {
            // another Robolectric sandbox's server may have taken the setting meanwhile
            System.setProperty("cloudgame.host", base);
            return base;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ApiServer");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", ApiServer::serve);
        installRoutes();
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("cloudgame.host", base);
        return base;
    }

    /** The address of this class loader's server (each Robolectric sandbox has its own), null before start. */
    public static String base() {
        return base;
    }

    private static void installRoutes() {
        route("GET", "/push/poll", call -> {
            List<String> out = new ArrayList<>();
            String s;
            while ((s = PUSHES.poll()) != null) {
                out.add(s);
            }
            return Reply.json(out);
        });
        // each area adds one line here: <Area>Routes.install();
        ImageRoutes.install();
        ConfigRoutes.install();
        AccountRoutes.install();
        UpdateRoutes.install();
        PluginRoutes.install();
        IdleRoutes.install();
        SdkRoutes.install();
        MenuRoutes.install();
        GameRoutes.install();
    }

    public static void route(String method, String pathPrefix, Handler h) {
        synchronized (ROUTES) {
            ROUTES.put(method.toUpperCase() + " " + pathPrefix, h);
        }
    }

    public static List<Call> calls() {
        return Collections.unmodifiableList(new ArrayList<>(CALLS));
    }

    public static void clearCalls() {
        CALLS.clear();
    }

    /** Queues a push message for the app (fetched from GET /push/poll). */
    public static void push(String json) {
        PUSHES.add(json);
    }

    private static Handler find(String method, String path) {
        Handler best = null;
        int len = -1;
        synchronized (ROUTES) {
            for (Map.Entry<String, Handler> e : ROUTES.entrySet()) {
                String key = e.getKey();
                int sp = key.indexOf(' ');
                String m = key.substring(0, sp);
                String prefix = key.substring(sp + 1);
                if (m.equals(method) && path.startsWith(prefix) && prefix.length() > len) {
                    best = e.getValue();
                    len = prefix.length();
                }
            }
        }
        return best;
    }

    private static void serve(HttpExchange ex) {
        try {
            String method = ex.getRequestMethod().toUpperCase();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = new LinkedHashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String kv : raw.split("&")) {
                    if (kv.isEmpty()) continue;
                    int eq = kv.indexOf('=');
                    String k = eq < 0 ? kv : kv.substring(0, eq);
                    String v = eq < 0 ? "" : kv.substring(eq + 1);
                    query.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                }
            }
            Map<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
                if (!e.getValue().isEmpty()) headers.put(e.getKey(), e.getValue().get(0));
            }
            String body;
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                body = bo.toString("UTF-8");
            }
            Call call = new Call(method, path, query, headers, body);
            CALLS.add(call);
            Handler h = find(method, path);
            Reply reply;
            try {
                reply = h == null ? Reply.status(404, "no route " + call) : h.handle(call);
            } catch (Exception e) {
                reply = Reply.status(500, String.valueOf(e));
            }
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } catch (Exception e) {
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }
}
