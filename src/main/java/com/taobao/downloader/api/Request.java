/*
 * Describes one file download and tracks its lifecycle from queueing to the final listener
 * callback. Callers fill in download, network, ordering and listener settings, either directly or
 * through the nested Build class, whose build() copies them into a new Request. While the request
 * is queued or running, stop, resume, cancel and setStatus move a shared status under this
 * object's lock. finish() reports that status once: it removes the request from its RequestQueue
 * and calls the matching listener method. compareTo decides queue order, and hitCache lets a
 * download be skipped when the target file already matches the expected size and MD5.
 */
package com.taobao.downloader.api;

import android.text.TextUtils;

import androidx.annotation.AnyThread;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.taobao.downloader.impl.Response;
import com.taobao.downloader.inner.IBaseLoaderListener;
import com.taobao.downloader.inner.IEnLoaderListener;
import com.taobao.downloader.inner.ILoaderListener;
import com.taobao.downloader.inner.INetConnection;
import com.taobao.downloader.inner.IRetryPolicy;
import com.taobao.downloader.util.DLog;
import com.taobao.downloader.util.Md5Util;

import java.io.File;
import java.util.Map;

public class Request implements Comparable<Request> {

    public static final String TAG = "Request";
    public static final int DEFAULT_LOADER_THREAD_NUM = 1;

    // download setting
    public volatile String url;
    public volatile String name;
    public volatile String md5;
    public volatile String cachePath;
    /**
     * Deprecated, but compareTo still reads it and ranks foreground requests ahead of all others.
     */
    @Deprecated
    public volatile boolean foreground = false;
    public volatile boolean supportRange = true;
    public volatile boolean autoCheckSize = false;
    /**
     * Expected file length in bytes; 0 means unknown, and hitCache then skips the length
     * comparison.
     */
    public volatile long size;

    // net loader setting
    public volatile Class<? extends INetConnection> netConnection;
    public volatile Method method = Method.GET;
    /**
     * Not volatile, and Build assigns the caller's map reference here rather than a copy.
     */
    public Map<String, String> headers;
    public volatile byte[] body;
    public volatile String bodyContentType;
    public volatile boolean useCache = true;
    public volatile boolean followRedirects = true;

    // sort setting
    public volatile Priority priority = Priority.NORMAL;
    public volatile Network network = Network.MOBILE;
    public volatile IRetryPolicy retryPolicy;

    // listener
    public volatile IBaseLoaderListener listener;

    // custom data
    public volatile String bizId;
    public volatile String tag;

    // internal data
    public int reqSeq = 0;
    public int queueSeq = 0;
    public long enterQueueTime;
    @Deprecated
    public int threadNum = DEFAULT_LOADER_THREAD_NUM;
    /**
     * Read and written under this object's monitor by cancel, stop, resume, setStatus, getStatus,
     * checkIsPauseOrCancel and finish.
     */
    public Status status = Status.STARTED;
    public boolean isNetworkLimit = false;
    public RequestQueue requestQueue;
    public String finalSeq;
    /**
     * Carries fromCache, errorCode and errorMsg, which finish passes to the listener.
     */
    public Response response = new Response();
    
    // begin cancel task
    public synchronized void cancel() {
        // Cancelling works from any state and calls no listener; the listener hears onCanceled
        // only when finish runs with this status.
        if (DLog.isPrintLog(2)) {
            DLog.i(TAG, "cancel", getSeq());
        }
        this.status = Status.CANCELED;
    }

    /**
     * True once stop or cancel has run; code driving the transfer can poll this to end early.
     */
    public synchronized boolean checkIsPauseOrCancel() {
        return this.status == Status.PAUSED || this.status == Status.CANCELED;
    }

    @Override
    public int compareTo(Request another) {
        // Foreground requests come first, then higher Priority ordinal, then lower reqSeq.
        // Example: HIGH (2) against NORMAL (1) returns 1 - 2 = -1, so HIGH sorts first; two NORMAL
        // requests with reqSeq 3 and 5 return -2, so the earlier one wins. A null priority counts
        // as ordinal 0, like LOW.
        if (this.foreground && !another.foreground) {
            return -1;
        }
        if (!this.foreground && another.foreground) {
            return 1;
        }

        int mine = this.priority == null ? 0 : this.priority.ordinal();
        int theirs = another.priority == null ? 0 : another.priority.ordinal();
        return mine == theirs ? this.reqSeq - another.reqSeq : theirs - mine;
    }

    @Override
    public boolean equals(Object o) {
        // Identity equality, kept consistent with the identity hashCode below.
        return super.equals(o);
    }

    /**
     * Real finish task
     */
    public synchronized void finish() {
        // A request still in STARTED is not removed from its queue, and the switch has no STARTED
        // case, so no callback fires either.
        if (status != Status.STARTED) {
            if (DLog.isPrintLog(1)) {
                DLog.d(TAG, "finish", getSeq(), "status", status);
            }
            requestQueue.finish(this);
        }

        try {
            switch (status) {
                case COMPLETED:
                    // The elapsed time is measured from enterQueueTime, which setRequestQueue
                    // stamps. An IEnLoaderListener also receives the absolute path of
                    // cachePath/name.
                    if (listener instanceof ILoaderListener) {
                        ((ILoaderListener) listener).onCompleted(response.fromCache, System.currentTimeMillis() - enterQueueTime);
                    } else if (listener instanceof IEnLoaderListener) {
                        ((IEnLoaderListener) listener).onCompleted(response.fromCache, System.currentTimeMillis() - enterQueueTime, new File(cachePath, name).getAbsolutePath());
                    } else {
                        DLog.e(TAG, "finish error as unknow type listener", getSeq());
                    }
                    break;
                case PAUSED:
                    // If listener is null, the call throws and the catch below only logs it.
                    listener.onPaused(isNetworkLimit);
                    break;
                case CANCELED:
                    listener.onCanceled();
                    break;
                case FAILED:
                    listener.onError(response.errorCode, response.errorMsg);
                    break;
            }
        } catch (Throwable e) {
            DLog.w(TAG, "finish", getSeq(), e);
        }
    }

    public long getEnterQueueTime() {
        return enterQueueTime;
    }

    public Response getResponse() {
        return response;
    }

    public String getSeq() {
        // Built lazily and cached once both sequence numbers are non-zero. Example: queueSeq 2 and
        // reqSeq 7 give "2-7", and later changes to either number are ignored. Until then the
        // current finalSeq is returned, which may be null.
        if (TextUtils.isEmpty(finalSeq) && reqSeq != 0 && queueSeq != 0) {
            finalSeq = String.valueOf(queueSeq) + "-" + reqSeq;
        }
        return finalSeq;
    }

    public synchronized Status getStatus() {
        return status;
    }

    public String getUniqueKey() {
        // Joins url, name and cachePath with single spaces, so two requests aimed at the same URL
        // and target file produce the same key.
        return new StringBuilder(this.url).append(" ").append(this.name).append(" ").append(this.cachePath).toString();
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * hit cache check
     *
     * @return boolean true means the file has completed
     */
    public boolean hitCache() {
        // The file counts as a hit only when it exists, is non-empty, matches size (if size is
        // non-zero) and matches md5 (if one is set). Example: size 1024 with a 1000-byte file
        // returns false before any hashing.
        if (!useCache) {
            return false;
        }

        File completeFile = new File(cachePath, name);
        if (!completeFile.exists() || completeFile.length() <= 0 ||
                (size != 0L && size != completeFile.length())) {
            return false;
        }

        if (!TextUtils.isEmpty(md5)) {
            // Hashes the whole file and compares ignoring case, so upper- and lower-case hex
            // digests both match.
            return md5.equalsIgnoreCase(Md5Util.computeFileMD5(completeFile));
        }
        return true;
    }

    public boolean isAutoCheckSize() {
        return autoCheckSize;
    }

    public boolean isSupportRange() {
        return supportRange;
    }

    /**
     * reset status before add to queue
     */
    public void resetStatus() {
        // Also clears the network-limit flag, so an earlier pause reason is not reported for the
        // next run.
        this.status = Status.STARTED;
        isNetworkLimit = false;
    }

    @AnyThread
    public synchronized void resume() {
        // Only PAUSED, COMPLETED or FAILED requests can resume. Resuming resets the status to
        // STARTED and adds the same object back to its queue, which must already have been set
        // through setRequestQueue.
        if (this.status == Status.STARTED || this.status == Status.CANCELED) {
            DLog.w(TAG, "resume", getSeq(), "illegal status", this.status);
            return;
        }

        if (DLog.isPrintLog(1)) {
            DLog.d(TAG, "resume", getSeq());
        }
        resetStatus();
        this.requestQueue.add(this);
    }

    public void setIsNetworkLimit(boolean isLimited) {
        this.isNetworkLimit = isLimited;
    }

    /**
     * Besides keeping the queue for finish and resume, this stamps the enqueue time used for the
     * elapsed time reported on completion.
     */
    public void setRequestQueue(RequestQueue queue) {
        this.requestQueue = queue;
        enterQueueTime = System.currentTimeMillis();
    }

    public synchronized void setStatus(Status status) {
        this.status = status;
    }

    public void setSupportRange(boolean range) {
        this.supportRange = range;
    }

    @AnyThread
    public synchronized void stop() {
        // Pausing only works from STARTED. It clears isNetworkLimit, so finish reports
        // onPaused(false) unless setIsNetworkLimit(true) is called later.
        if (this.status != Status.STARTED) {
            DLog.w(TAG, "stop", getSeq(), "illegal status", this.status);
            return;
        }
        if (DLog.isPrintLog(1)) {
            DLog.d(TAG, "stop", getSeq());
        }
        status = Status.PAUSED;
        isNetworkLimit = false;
    }

    @Override
    public String toString() {
        // Body, listener, bizId, retryPolicy and the sequence fields are left out of the string.
        StringBuilder sb = new StringBuilder("Request{");
        sb.append("url:'").append(url).append('\'');
        sb.append(", name:'").append(name).append('\'');
        sb.append(", md5:'").append(md5).append('\'');
        sb.append(", tag:'").append(tag).append('\'');
        sb.append(", cachePath:'").append(cachePath).append('\'');
        sb.append(", supportRange:").append(supportRange);
        sb.append(", autoCheckSize:").append(autoCheckSize);
        sb.append(", useCache:").append(useCache);
        sb.append(", size:").append(size);
        sb.append(", headers:").append(headers);
        sb.append(", method:").append(method);
        sb.append(", priority:").append(priority);
        sb.append(", network:").append(network);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Check cache path and file name.
     *
     * @return Boolean.
     */
    public boolean verifyCachePath() {
        File file = null;
        // Passes when name is non-empty and cachePath is non-empty and either does not exist yet
        // or is a directory; a cachePath naming an existing regular file fails.
        if (!TextUtils.isEmpty(cachePath)) {
            file = new File(cachePath);
        }
        return !TextUtils.isEmpty(name) && file != null && (!file.exists() || file.isDirectory());
    }

    /**
     * Check url field.
     *
     * @return Boolean.
     */
    public boolean verifyUrl() {
        // Only checks for a null or empty string; the URL format is not validated.
        return !TextUtils.isEmpty(url);
    }

    // RequestMethod
    public enum Method {
        GET,
        POST
    }

    // Priority
    public enum Priority {
        LOW,
        NORMAL,
        HIGH,
        IMMEDIATE
    }

    // Network
    public enum Network {
        NONE,
        MOBILE,
        WIFI
    }

    /**
     * Request status
     */
    public enum Status {
        STARTED,
        COMPLETED,
        PAUSED,
        CANCELED,
        FAILED
    }

    // Request Build
    public static class Build {

        public String url;
        public String name;
        public String md5;
        public boolean supportRange = true;
        public boolean autoCheckSize = false;
        public long size;
        public String cachePath;
        public String bizId;
        public String tag;

        // net loader setting
        public Method method = Method.GET;
        public Map<String, String> headers;
        public byte[] body;
        public String bodyContentType;
        public boolean useCache = true;
        public boolean followRedirects = true;

        // sort setting
        public Priority priority = Priority.NORMAL;
        public Network network = Network.MOBILE;
        public IRetryPolicy retryPolicy;

        // listener
        public IBaseLoaderListener listener;

        public Request build() {
            // Each call creates a fresh Request, but headers, body, retryPolicy and listener
            // references are shared with this builder and with every Request built from it.
            Request request = new Request();

            request.url = url;
            request.name = name;
            request.md5 = md5;
            request.size = size;
            request.bizId = bizId;
            request.tag = tag;

            request.cachePath = cachePath;
            request.supportRange = supportRange;
            request.autoCheckSize = autoCheckSize;
            request.useCache = useCache;
            request.followRedirects = followRedirects;
            request.headers = headers;
            request.method = method;
            request.bodyContentType = bodyContentType;
            request.body = body;
            request.priority = priority;
            request.network = network;
            request.retryPolicy = retryPolicy;
            request.listener = listener;

            return request;
        }

        public Build setAutoCheckSize(boolean autoCheckSize) {
            this.autoCheckSize = autoCheckSize;
            return this;
        }

        public Build setBizId(@Nullable String bizId) {
            if (!TextUtils.isEmpty(bizId)) {
                this.bizId = bizId;
            }
            return this;
        }

        public Build setBody(@Nullable byte[] body) {
            this.body = body;
            return this;
        }

        public Build setBodyContentType(@Nullable String bodyContentType) {
            this.bodyContentType = bodyContentType;
            return this;
        }

        public Build setCachePath(@Nullable String cachePath) {
            if (!TextUtils.isEmpty(cachePath)) {
                this.cachePath = cachePath;
            }
            return this;
        }

        public Build setFollowRedirects(boolean followRedirects) {
            this.followRedirects = followRedirects;
            return this;
        }

        public Build setHeaders(@Nullable Map<String, String> headers) {
            if (null != headers) {
                this.headers = headers;
            }
            return this;
        }

        /**
         * Both overloads write the same field; finish picks the completion callback by the
         * listener's runtime type.
         */
        @Deprecated
        public Build setListener(@Nullable ILoaderListener listener) {
            this.listener = listener;
            return this;
        }

        public Build setListener(@Nullable IEnLoaderListener listener) {
            this.listener = listener;
            return this;
        }

        public Build setMd5(@Nullable String md5) {
            if (!TextUtils.isEmpty(md5)) {
                this.md5 = md5;
            }
            return this;
        }

        public Build setMethod(@Nullable Method method) {
            // A null method is stored as is and replaces the GET default.
            this.method = method;
            return this;
        }

        public Build setName(@Nullable String name) {
            if (!TextUtils.isEmpty(name)) {
                this.name = name;
            }
            return this;
        }

        public Build setNetwork(@Nullable Network network) {
            if (null != network) {
                this.network = network;
            }
            return this;
        }

        public Build setPriority(@Nullable Priority priority) {
            if (null != priority) {
                this.priority = priority;
            }
            return this;
        }

        public Build setRetryPolicy(@Nullable IRetryPolicy retryPolicy) {
            if (null != retryPolicy) {
                this.retryPolicy = retryPolicy;
            }
            return this;
        }

        public Build setSize(@IntRange(from = 0) long size) {
            // The range annotation is only a lint hint; negative values are stored unchanged.
            this.size = size;
            return this;
        }

        public Build setSupportRange(boolean supportRange) {
            this.supportRange = supportRange;
            return this;
        }

        public Build setTag(@Nullable String tag) {
            if (!TextUtils.isEmpty(tag)) {
                this.tag = tag;
            }
            return this;
        }

        public Build setUrl(@NonNull String url) {
            // An empty url is ignored, leaving the field null, which later makes verifyUrl return
            // false.
            if (!TextUtils.isEmpty(url)) {
                this.url = url;
            }
            return this;
        }

        public Build setUseCache(boolean useCache) {
            this.useCache = useCache;
            return this;
        }
    }
}
