/* Stand-in for the Taobao downloader library (not served here): completion with the file path. */
package com.taobao.downloader.inner;

public interface IEnLoaderListener extends IBaseLoaderListener {
    void onCompleted(boolean fromCache, long elapsed, String filePath);
}
