/* Stand-in for the Taobao downloader library (not served here): the base download listener. */
package com.taobao.downloader.inner;

public interface IBaseLoaderListener {
    void onStart();

    void onProgress(long progress, long total);

    void onPaused(boolean isNetworkLimit);

    void onCanceled();

    void onError(int code, String msg);
}
