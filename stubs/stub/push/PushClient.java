/*
 * Stand-in: the app's push connection (the push service is an outside host). It polls the local
 * stand-in server's push queue (GET /push/poll, filled by ApiServer.push(json)) and posts each push
 * on the app's event bus, on the main thread, as EventBusProvider.bus.post(cmd, message), and a
 * PushMessage also as post("on_push_message", message) for the push service's listeners.
 *
 * A push is JSON: {"cmd": "on_exit_play", "data": {"playId": "play-1", "kickCode": 790000101}}.
 * data is read into the class com.netease.android.cloud.push.data.<type> when "type" names one,
 * else into the class known for cmd (below), else it is posted as its JSON text.
 */
package stub.push;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.netease.android.cloud.push.data.PushMessage;
import com.netease.android.cloud.push.data.ResponseExitPlay;
import com.netease.android.cloud.push.data.ResponseRunOutTimeQuit;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import app.event.EventBusProvider;
import stub.server.ApiServer;

public final class PushClient {
    /** The message class of each push command that the app handles. */
    public static final Map<String, Class<?>> TYPES = new HashMap<>();
    private static final Gson GSON = new Gson();
    private static Thread thread;

    static {
        TYPES.put("on_exit_play", ResponseExitPlay.class);
        TYPES.put("on_run_out_time_exit", ResponseRunOutTimeQuit.class);
    }

    private PushClient() {
    }

    /** Starts polling once per process. */
    public static synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(PushClient::loop, "PushClient");
        thread.setDaemon(true);
        thread.start();
    }

    private static void loop() {
        Handler main = new Handler(Looper.getMainLooper());
        while (true) {
            try {
                for (JsonElement push : poll()) {
                    deliver(main, push.getAsString());
                }
            } catch (Exception e) {
                // no server yet, or it went away: try again
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static JsonArray poll() throws Exception {
        if (ApiServer.base() == null) {
            // no push server in this class loader (a Robolectric sandbox without one): nothing to poll
            return new JsonArray();
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(ApiServer.base() + "/push/poll").openConnection();
        conn.setConnectTimeout(2000);
        conn.setReadTimeout(5000);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return JsonParser.parseString(out.toString("UTF-8")).getAsJsonArray();
        } finally {
            conn.disconnect();
        }
    }

    static void deliver(Handler main, String json) throws Exception {
        JsonObject push = JsonParser.parseString(json).getAsJsonObject();
        final String cmd = push.get("cmd").getAsString();
        JsonElement data = push.has("data") ? push.get("data") : new JsonObject();
        Class<?> type = push.has("type")
                ? Class.forName("com.netease.android.cloud.push.data." + push.get("type").getAsString())
                : TYPES.get(cmd);
        final Object message = type == null ? data.toString() : GSON.fromJson(data, type);
        main.post(() -> {
            EventBusProvider.bus.post(cmd, message);
            if (message instanceof PushMessage) {
                EventBusProvider.bus.post("on_push_message", message);
            }
        });
    }
}
