/*
 * Stand-in for the EMAS MTOP network library (com.alibaba.emas.mtop, not served here): a response cache.
 */
package com.alibaba.emas.mtop.cache;

public interface Cache {
}
