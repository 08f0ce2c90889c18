/*
 * Stand-in for the Taobao downloader library (not served here): a queue that runs each request's
 * download on a worker thread, highest priority first, and finishes it with its outcome.
 */
package com.taobao.downloader.api;

import com.taobao.downloader.engine.LoaderEngine;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestQueue {
    private static final AtomicInteger QUEUE_SEQ = new AtomicInteger();
    private final AtomicInteger reqSeq = new AtomicInteger();
    private final int queueSeq = QUEUE_SEQ.incrementAndGet();
    private final Set<Request> running = ConcurrentHashMap.newKeySet();
    private final ThreadPoolExecutor executor;
    volatile QueueConfig config;

    public RequestQueue(QueueConfig config) {
        this.config = config;
        executor = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(), r -> {
            Thread t = new Thread(r, "downloader-" + queueSeq);
            t.setDaemon(true);
            return t;
        });
        executor.allowCoreThreadTimeOut(true);
    }

    public void add(final Request request) {
        if (request.reqSeq == 0) {
            request.reqSeq = reqSeq.incrementAndGet();
        }
        request.queueSeq = queueSeq;
        request.setRequestQueue(this);
        running.add(request);
        executor.execute(new Job(request));
    }

    public void finish(Request request) {
        running.remove(request);
    }

    private final class Job implements Runnable, Comparable<Job> {
        final Request request;

        Job(Request request) {
            this.request = request;
        }

        @Override
        public void run() {
            new LoaderEngine(config).load(request);
        }

        @Override
        public int compareTo(Job other) {
            return request.compareTo(other.request);
        }
    }
}
