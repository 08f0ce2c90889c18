/*
 * Stand-in for the EMAS MTOP network library (com.alibaba.emas.mtop, not served here): the state of one call.
 */
package com.alibaba.emas.mtop.core.context;

import com.alibaba.emas.mtop.mtop.domain.MtopRequest;

public class MtopContext {
    public String seqNo;
    public MtopRequest request;
}
