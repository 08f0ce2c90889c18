/* Stand-in for the Taobao downloader library (not served here): completion without the file path. */
package com.taobao.downloader.inner;

public interface ILoaderListener extends IBaseLoaderListener {
    void onCompleted(boolean fromCache, long elapsed);
}
