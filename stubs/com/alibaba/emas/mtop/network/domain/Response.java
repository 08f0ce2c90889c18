/*
 * Stand-in for the EMAS MTOP network library (com.alibaba.emas.mtop, not served here): one HTTP answer.
 */
package com.alibaba.emas.mtop.network.domain;

public class Response {
    public int code;
    public String message;
    public byte[] body;
}
