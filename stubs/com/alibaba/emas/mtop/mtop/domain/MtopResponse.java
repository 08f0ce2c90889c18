/*
 * Stand-in for the EMAS MTOP network library (com.alibaba.emas.mtop, not served here): the answer of one call.
 */
package com.alibaba.emas.mtop.mtop.domain;

public class MtopResponse {
    public String api;
    public String v;
    public int responseCode;
    public byte[] bytedata;
}
