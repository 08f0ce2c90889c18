/*
 * Stand-in for the EMAS MTOP network library (com.alibaba.emas.mtop, not served here): no statistics upload.
 */
package com.alibaba.emas.mtop.mtop.stat;

public class DefaultUploadStats implements IUploadStats {
}
