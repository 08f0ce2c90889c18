package app.push;

import android.os.Looper;

import com.netease.android.cloud.push.data.PushMessage;
import com.netease.android.cloudgame.application.CGApp;
import com.netease.android.cloudgame.network.SimpleHttp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.cloud.game.core.log.Logger;
import app.event.EventBusProvider;
import app.event.EventSubscribe;
import app.net.CGService;
import plugin.export.service.PushListener;
import plugin.export.service.PushService;

/**
 * The app's push service: takes the push messages the push channel posts on the event bus and
 * hands each one, on the main thread, to the listeners.
 */
public final class PushServiceImpl implements PushService {
    private static final String TAG = "PushService";
    private final List<PushListener> listeners = new CopyOnWriteArrayList<>();

    public PushServiceImpl() {
        EventBusProvider.bus.register(this);
    }

    @Override
    public void addListener(PushListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(PushListener listener) {
        listeners.remove(listener);
    }

    @EventSubscribe("on_push_message")
    public void on(PushMessage msg) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            CGApp.getMainHandler().post(() -> on(msg));
            return;
        }
        String cmd = msg.getClass().getSimpleName();
        for (PushListener listener : listeners) {
            listener.onPushMessage(msg, cmd);
        }
    }

    /** Asks the server to check the session; it answers on the push channel (auth, or error 1006). */
    @Override
    public void checkLoginStatus() {
        SimpleHttp.Request<SimpleHttp.Response> request = new SimpleHttp.Request<>(CGService.buildUrl("/api/v2/push/auth"));
        request.method = "POST";
        request.failureCallback = (code, message) -> Logger.warn(TAG, "check login status failed", code, message);
        SimpleHttp.client.enqueue(request);
    }
}
