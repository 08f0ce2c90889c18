package async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background work off the main thread.
 */
public final class Async {
    private Async() {
    }

    public interface Callback<T> {
        void onResult(T result);
    }

    /** One background thread; tasks run in the order given. */
    public static final class Worker {
        private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Async.Worker");
            t.setDaemon(true);
            return t;
        });

        private Worker() {
        }

        /** Runs task in the background; when it throws, fallback gets the error. */
        public static void execute(Runnable task, Callback<Throwable> fallback) {
            EXECUTOR.execute(() -> {
                try {
                    task.run();
                } catch (Throwable t) {
                    if (fallback != null) {
                        fallback.onResult(t);
                    }
                }
            });
        }
    }
}
