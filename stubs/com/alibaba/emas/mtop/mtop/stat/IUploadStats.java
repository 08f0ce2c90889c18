/*
 * Stand-in for the EMAS MTOP network library (com.alibaba.emas.mtop, not served here): upload of call statistics.
 */
package com.alibaba.emas.mtop.mtop.stat;

public interface IUploadStats {
}
