/*
 * Stand-in for the EMAS MTOP network library (com.alibaba.emas.mtop, not served here): the result of an enqueued call.
 */
package com.alibaba.emas.mtop.network;

import com.alibaba.emas.mtop.network.domain.Response;

public interface NetworkCallback {
    void onResponse(Call call, Response response);

    void onFailure(Call call, Exception e);
}
