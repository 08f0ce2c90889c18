/*
 * Describes one network call bound to a Request, which can run synchronously or through a callback
 * and can be cancelled; Factory creates calls from requests.
 */
package com.alibaba.emas.mtop.network;

import com.alibaba.emas.mtop.network.domain.Request;
import com.alibaba.emas.mtop.network.domain.Response;

public interface Call {
    /** 返回该Call的Request */
    Request request();

    /** 同步执行 */
    Response execute();

    /** 异步执行 */
    void enqueue(NetworkCallback responseCallback);

    /** 取消请求 */
    void cancel();

    /** 创建一个来自Request的Call接口 */
    interface Factory {
        Call newCall(Request request);
    }
}
