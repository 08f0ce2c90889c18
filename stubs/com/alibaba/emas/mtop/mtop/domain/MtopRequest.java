/*
 * Stand-in for the EMAS MTOP network library (com.alibaba.emas.mtop, not served here): the API and version that a call asks for.
 */
package com.alibaba.emas.mtop.mtop.domain;

import com.alibaba.emas.mtop.common.util.StringUtils;

public class MtopRequest {
    public String apiName;
    public String version;
    public String data = "{}";

    /** "api$version" in lower case; null when either is blank. */
    public String getKey() {
        return StringUtils.concatStr2LowerCase(apiName, version);
    }
}
