package com.alibaba.cloudgame.service.model;

/**
 * The answer to a CGHttpRequest: the HTTP status and the body text.
 */
public class CGHttpResponse {
    public int code;
    public String dataJson;
}
