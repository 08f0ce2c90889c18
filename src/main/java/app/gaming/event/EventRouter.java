package app.gaming.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes the game screen's actions (such as "retry") to the listeners added for them.
 */
public class EventRouter {
    public interface Listener {
        void onEvent(String action, Object data);
    }

    private final Map<String, List<Listener>> listeners = new HashMap<>();

    public void addListener(String action, Listener listener) {
        List<Listener> list = listeners.get(action);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(action, list);
        }
        list.add(listener);
    }

    public void post(String action, Object data) {
        List<Listener> list = listeners.get(action);
        if (list != null) {
            for (Listener listener : new ArrayList<>(list)) {
                listener.onEvent(action, data);
            }
        }
    }

    /** Asks the listeners of "retry" to start again (reconnect: also reconnect the stream). */
    public void retry(boolean reconnect) {
        post("retry", reconnect);
    }
}
