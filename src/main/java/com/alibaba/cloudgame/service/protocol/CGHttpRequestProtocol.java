package com.alibaba.cloudgame.service.protocol;

import android.content.Context;

import androidx.annotation.NonNull;

import com.alibaba.cloudgame.service.model.CGHttpCallBack;
import com.alibaba.cloudgame.service.model.CGHttpRequest;
import com.alibaba.cloudgame.service.model.CGHttpResponse;

/**
 * This is the contract for the HTTP module. The two init overloads differ only by an explicit
 * domain, and updateHttpInfo takes the same four arguments to replace that config later.
 * syncRequest returns the response directly, while asyncRequest hands it to the callback.
 * getCorrectionTimeMillis exposes the module's time correction value.
 */
public interface CGHttpRequestProtocol {

    /**
     * init http config
     * @param clientId clientId
     * @param clientSecret clientSecret
     */
    void initHttpRequest(Context context, String clientId, String clientSecret);

    /**
     * init http config
     * @param clientId clientId
     * @param clientSecret clientSecret
     */
    void initHttpRequest(Context context, String clientId, String clientSecret, String domain);

    /**
     * query the context info from http module
     * @return httpContext
     */
    Context getHttpContext();

    /**
     * update http config
     * @param clientId clientId
     * @param clientSecret clientSecret
     */
    void updateHttpInfo(Context context, String clientId, String clientSecret, String domain);

    /**
     * set global degrade for the http service.
     * @param enable true: degrade.
     *               false: not degrade.
     */
    void setGloabalHttpDegrade(boolean enable);

    /**
     * http request with normal http
     * @param httpRequest httpRequest
     * @return httpResponse
     */
    CGHttpResponse syncRequest(@NonNull CGHttpRequest httpRequest);

    /**
     * http request with normal http
     * @param httpRequest httpRequest
     * @param httpCallBack callback
     */
    void asyncRequest(@NonNull CGHttpRequest httpRequest, CGHttpCallBack httpCallBack);

    /**
     * get correctionTime
     * @return correctionTimeMillis
     */
    long getCorrectionTimeMillis();
}
