/*
 * Stand-in for the EMAS MTOP network library (com.alibaba.emas.mtop, not served here): the filters a call passes.
 */
package com.alibaba.emas.mtop.framework.manager;

public interface FilterManager {
}
