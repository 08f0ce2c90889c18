/*
 * Runs tasks one at a time per key on the urgent pool. enqueue appends the task to its key's list
 * and submits the shared runner. Each runner call claims one idle head task under the lock, runs
 * it outside the lock, then removes it and resubmits itself. Tasks with the same key therefore run
 * in order, one after another, while heads of different keys can run at the same time on separate
 * pool threads. Every read and write of queues happens inside synchronized(queues).
 */
package app.plugin.task;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RunQueue {

    public static final HashMap<String, List<QueuedTask>> queues = new HashMap<>();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Runs the first idle head task of any key's queue, then reschedules itself.
    public static final Runnable runner = new Runnable() {
        @Override
        public void run() {
            QueuedTask curTask = null;
            String curKey = null;
            synchronized (queues) {
                Iterator<Map.Entry<String, List<QueuedTask>>> i = queues.entrySet().iterator();
                while( i.hasNext() ) {
                    Map.Entry<String, List<QueuedTask>> entry = i.next();
                    List<QueuedTask> tasks = entry.getValue();
                    // Empty lists stay in the map and are skipped.
                    if( tasks.size() <= 0 ) {
                        continue;
                    }
                    QueuedTask queuedTask = tasks.get(0);
                    // A head task that is already running means that key is busy; skipping it
                    // keeps that key's tasks in order.
                    if(queuedTask.running) {
                        continue;
                    }
                    curTask = queuedTask;
                    curKey = entry.getKey();
                    // The task is marked under the lock so a runner on another thread cannot claim
                    // the same head.
                    curTask.running = true;
                    break;
                }
            }
            // When there is no idle head, this call ends without resubmitting; the next enqueue
            // submits the runner again.
            if( curTask == null ) return;

            try {
                curTask.runnable.run();
            }catch(Throwable tr) {
                tr.printStackTrace();
            }

            synchronized (queues) {
                List<QueuedTask> tasks = queues.get(curKey);
                if( tasks != null )
                    tasks.remove(0);
                // Resubmits so the next head, of this key or another, is picked up; runners that
                // find nothing to do return early.
                PoolExecutors.submitTask(runner, PoolExecutors.POOL_PRIORITY_URGENT);
            }
        }
    };

    public static void enqueue(String key, Runnable task) {
        synchronized (queues) {
            List<QueuedTask> tasks = queues.get(key);
            if(tasks == null) {
                // A new key starts a LinkedList; put stores it, and repeats harmlessly for keys
                // already present.
                tasks = new LinkedList<>();
            }
            tasks.add(new QueuedTask(task));
            queues.put(key, tasks);
        }
        PoolExecutors.submitTask(runner, PoolExecutors.POOL_PRIORITY_URGENT);
    }

    public static class QueuedTask {
        /**
         * Read and written only while holding the lock on queues.
         */
        public boolean running;
        public Runnable runnable;
        public QueuedTask(Runnable runnable) { this.runnable = runnable; }
    }
}
