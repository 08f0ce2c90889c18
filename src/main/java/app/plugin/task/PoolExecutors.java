/*
 * Creates two shared thread pools once, at class load, and routes each submitted task to one of
 * them by priority code. Both pools use unbounded queues and one naming thread factory.
 */
package app.plugin.task;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.common.lang.text.StringUtils2;

public class PoolExecutors {

    public static final int POOL_PRIORITY_URGENT = 101;

    public static final ThreadPoolExecutor defaultPool;
    public static final ThreadPoolExecutor urgentPool;

    static
    {
        int core, max;
        core = Runtime.getRuntime().availableProcessors();
        // The CPU count is raised to at least 4. With 2 CPUs, core is 4: the default pool gets
        // core size 2 and max 3, and the urgent pool gets 3 and 3. With 8 CPUs, the default pool
        // gets 6 and 7, and the urgent pool gets 7 and 7.
        if( core < 4 ) core = 4;

        // Both pools share one thread factory.
        NamedThreadFactory factory = new NamedThreadFactory("agileplugin");
        max = core - 1;
        // With an unbounded LinkedBlockingQueue, ThreadPoolExecutor queues extra tasks rather than
        // growing past its core size, so this pool runs at most core - 2 threads at once.
        defaultPool = new ThreadPoolExecutor(
                core - 1 - 1, max, 8, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                factory);
        urgentPool = new ThreadPoolExecutor(
                max, max, 8, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                factory);
    }

    public static void submitTask(Runnable task, int priority) {
        // Only POOL_PRIORITY_URGENT selects urgentPool; every other value goes to defaultPool.
        if( POOL_PRIORITY_URGENT == priority )
            urgentPool.submit(task);
        else
            defaultPool.submit(task);
    }

    public static class NamedThreadFactory implements ThreadFactory {

        /**
         * The counter is static, so each factory instance gets a different number in its prefix,
         * for example "agileplugin-1-thread-".
         */
        public static final AtomicInteger poolCount = new AtomicInteger(1);
        /**
         * The thread counter belongs to each factory, so both pools here draw from one thread
         * numbering.
         */
        public final AtomicInteger threadCount = new AtomicInteger(1);
        public final ThreadGroup group;
        public final String namePrefix;

        public NamedThreadFactory(String pre) {
            this.group = Thread.currentThread().getThreadGroup();
            namePrefix = StringUtils2.joinToBuilder( pre, "-")
                    .append(poolCount.getAndIncrement())
                    .append("-thread-").toString();
        }

        @Override
        public Thread newThread(Runnable runnable) {
            // A stack size of 0 means the thread uses the default stack size.
            Thread thread = new Thread(group, runnable, namePrefix + threadCount.getAndIncrement(), 0);

            // Threads are forced to be non-daemon and to run at normal priority, whatever they
            // would inherit from the creating thread.
            if (thread.isDaemon())
                thread.setDaemon(false);
            if (thread.getPriority() != Thread.NORM_PRIORITY)
                thread.setPriority(Thread.NORM_PRIORITY);
            return thread;
        }
    }
}
