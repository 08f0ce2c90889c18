/*
 * Stand-in for the EMAS MTOP network library (com.alibaba.emas.mtop, not served here): one HTTP request.
 */
package com.alibaba.emas.mtop.network.domain;

import java.util.LinkedHashMap;
import java.util.Map;

public class Request {
    public String url;
    public String method = "GET";
    public final Map<String, String> headers = new LinkedHashMap<>();
    public byte[] body;
    public int connectTimeoutMills = 10000;
    public int readTimeoutMills = 15000;
}
