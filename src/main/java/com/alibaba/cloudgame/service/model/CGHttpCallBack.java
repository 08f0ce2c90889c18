package com.alibaba.cloudgame.service.model;

public interface CGHttpCallBack {
    /** result is null when the call could not be made or did not succeed. */
    void callBack(CGHttpResponse result);
}
