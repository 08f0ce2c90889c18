/*
 * Stand-in for the EMAS MTOP network library (com.alibaba.emas.mtop, not served here): makes the keys of requests and cached answers.
 */
package com.alibaba.emas.mtop.mtop.cache;

import com.alibaba.emas.mtop.core.context.MtopContext;

public interface CacheKeyBuilder {
    String buildRequestKey(String requestKey);

    String buildCacheKey(MtopContext mtopContext);
}
