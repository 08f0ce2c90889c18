/*
 * Queues events onto one background HandlerThread that starts when the class loads; dispatch posts
 * a task that walks the shared listener list on that thread.
 */
package app.plugin.track;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class EventDispatcher {

    public static HandlerThread thread = new HandlerThread("EventLink");
    public static List<Object> listeners = new ArrayList<Object>();

    public static final Handler handler;

    static {
        // The thread is started before getLooper is called, because getLooper returns null for a
        // thread that has not started and the Handler needs a looper to bind to.
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static void dispatch(Event evt) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Any exception from the loop is logged here instead of escaping into the looper
                // thread.
                try {
                    // entries are iterated but nothing is done with them
                    for (Object listener : listeners) {
                    }
                } catch (Exception e) {
                    Log.e("APlugin[Event]", "dispatch event error: ", e);
                }
            }
        });
    }

}
