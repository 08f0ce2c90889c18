package com.alibaba.cloudgame.plugin.network;

/**
 * A failed request or download, with its code and message.
 */
public class ErrorResponse extends Exception {
    public final int code;
    public final String msg;

    public ErrorResponse(int code, String msg) {
        super(code + ": " + msg);
        this.code = code;
        this.msg = msg;
    }
}
