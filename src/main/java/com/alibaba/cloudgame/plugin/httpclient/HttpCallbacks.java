package com.alibaba.cloudgame.plugin.httpclient;

/**
 * Callbacks of CGHttpClient: onSuccess gets the body text (StringCallback) or an HttpResult
 * (ResponseCallback); onFailure gets the HTTP code, or -1 when no answer came.
 */
public interface HttpCallbacks {
    interface StringCallback {
        void onSuccess(Object result);

        void onFailure(int errCode, String errMsg);
    }

    interface ResponseCallback {
        void onSuccess(Object result);

        void onFailure(int errCode, String errMsg);
    }
}
