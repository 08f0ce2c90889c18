/*
 * Holds per-call state for one request: the shared MtopContext, the key builder, the response, an
 * optional cache handle and lazily derived request and cache keys. Build it with both
 * collaborators; each key is computed on first use and then reused.
 */
package com.alibaba.emas.mtop.mtop.domain;

import androidx.annotation.NonNull;

import com.alibaba.emas.mtop.cache.RpcCache;
import com.alibaba.emas.mtop.common.util.StringUtils;
import com.alibaba.emas.mtop.core.context.MtopContext;
import com.alibaba.emas.mtop.mtop.cache.CacheKeyBuilder;

import java.io.Serializable;

public final class MtopCallContext implements Serializable {

    public MtopContext mtopContext;
    public CacheKeyBuilder keyBuilder;

    public MtopResponse response;
    public String seqNo;
    public RpcCache rpcCache = null;
    public String cacheKey;
    public String requestKey;
    public boolean cacheEnabled = true;

    public MtopCallContext(@NonNull MtopContext mtopContext, @NonNull CacheKeyBuilder keyBuilder) {
        this.mtopContext = mtopContext;
        this.keyBuilder = keyBuilder;
        // seqNo is copied once, so later changes to mtopContext.seqNo are not seen here.
        this.seqNo = mtopContext.seqNo;
    }

    // Lazily built and cached for the lifetime of this context
    public final String getRequestKey() {
        // A null or blank key counts as unset, so a blank builder result is recomputed on every
        // call.
        if (StringUtils.isNotBlank(requestKey)) {
            return requestKey;
        }
        requestKey = keyBuilder.buildRequestKey(mtopContext.request.getKey());
        return requestKey;
    }

    public final String getCacheKey() {
        if (StringUtils.isNotBlank(cacheKey)) {
            return cacheKey;
        }
        // Unlike the request key, the cache key is derived from the whole context rather than only
        // the request's key.
        cacheKey = keyBuilder.buildCacheKey(mtopContext);
        return cacheKey;
    }
}
