/*
 * Stand-in for the EMAS MTOP network library (com.alibaba.emas.mtop, not served here): one cached response.
 */
package com.alibaba.emas.mtop.cache;

public class RpcCache {
    public byte[] body;
    public long lastModified;
}
