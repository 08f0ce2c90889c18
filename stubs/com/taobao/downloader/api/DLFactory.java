/* Stand-in for the Taobao downloader library (not served here): holds the one download queue. */
package com.taobao.downloader.api;

import android.content.Context;

public class DLFactory {
    private static final DLFactory INSTANCE = new DLFactory();
    private RequestQueue queue;

    public static DLFactory getInstance() {
        return INSTANCE;
    }

    /** The first init makes the queue; a later one only replaces its settings. */
    public synchronized void init(Context context, QueueConfig config) {
        if (queue == null) {
            queue = new RequestQueue(config);
        } else {
            queue.config = config;
        }
    }

    public synchronized RequestQueue getRequestQueue() {
        if (queue == null) {
            queue = new RequestQueue(new QueueConfig());
        }
        return queue;
    }
}
