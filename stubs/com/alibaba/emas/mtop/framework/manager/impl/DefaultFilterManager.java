/*
 * Stand-in for the EMAS MTOP network library (com.alibaba.emas.mtop, not served here): no filters.
 */
package com.alibaba.emas.mtop.framework.manager.impl;

import com.alibaba.emas.mtop.framework.manager.FilterManager;

public class DefaultFilterManager implements FilterManager {
}
