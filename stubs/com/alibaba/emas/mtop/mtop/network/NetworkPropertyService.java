/*
 * Stand-in for the EMAS MTOP network library (com.alibaba.emas.mtop, not served here): network properties of the calls.
 */
package com.alibaba.emas.mtop.mtop.network;

public interface NetworkPropertyService {
    void setTtid(String ttid);
}
