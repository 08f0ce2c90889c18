package app.common;

import android.os.Handler;

import androidx.annotation.NonNull;

/**
 * Counts ticks on a handler from count up to a total, one tick per interval, then runs the finish
 * action once. Stopping is removing tickTask from the handler.
 */
public class CountdownTimer {
    public int baseCount = 0;
    public int count = 0;
    @NonNull
    public final Handler handler;
    @NonNull
    public final Runnable tickTask = this::tick;
    @NonNull
    private final Runnable onFinish;
    private long interval;
    private int total;

    public CountdownTimer(@NonNull Handler handler, @NonNull Runnable onFinish) {
        this.handler = handler;
        this.onFinish = onFinish;
    }

    public void start(long intervalMs, int total) {
        this.interval = intervalMs;
        this.total = total;
        handler.removeCallbacks(tickTask);
        handler.postDelayed(tickTask, intervalMs);
    }

    private void tick() {
        count++;
        if (count >= total) {
            onFinish.run();
        } else {
            handler.postDelayed(tickTask, interval);
        }
    }
}
