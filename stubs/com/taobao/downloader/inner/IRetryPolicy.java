/* Stand-in for the Taobao downloader library (not served here): retries and timeouts of a download. */
package com.taobao.downloader.inner;

public interface IRetryPolicy {
    int getRetryCount();

    int getConnectTimeout();

    int getReadTimeout();
}
