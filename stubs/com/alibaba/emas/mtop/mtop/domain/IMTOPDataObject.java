/*
 * Stand-in for the EMAS MTOP network library (com.alibaba.emas.mtop, not served here): marks request and response data objects.
 */
package com.alibaba.emas.mtop.mtop.domain;

import java.io.Serializable;

public interface IMTOPDataObject extends Serializable {
}
