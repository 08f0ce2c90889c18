/*
 * Runs the SDK's background tasks on one shared cached pool, which starts threads as needed and
 * reuses idle ones.
 */
package com.alibaba.cloudgame.service;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's background work: a cached pool of daemon threads.
 */
public class CGTaskExecutorsService {
    private static final CGTaskExecutorsService INSTANCE = new CGTaskExecutorsService();
    private final AtomicInteger threadCount = new AtomicInteger();
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "cg-task-" + threadCount.incrementAndGet());
        // Daemon threads do not keep the JVM alive; names run cg-task-1, cg-task-2 and so on.
        thread.setDaemon(true);
        return thread;
    });

    public static CGTaskExecutorsService getInstance() {
        return INSTANCE;
    }

    public Future<?> submit(Runnable task) {
        // An exception from the task is kept in the returned Future rather than reaching the
        // uncaught handler.
        return executor.submit(task);
    }
}
