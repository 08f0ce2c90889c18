package com.alibaba.cloudgame.plugin.httpclient;

import java.io.InputStream;

/**
 * A successful response: its body stream (open while the callback runs) and length (-1 unknown).
 */
public class HttpResult {
    public InputStream body;
    public long contentLength;
}
