/* Stand-in for the Taobao downloader library (not served here): the outcome of a download. */
package com.taobao.downloader.impl;

public class Response {
    public boolean fromCache;
    public int errorCode;
    public String errorMsg;
}
