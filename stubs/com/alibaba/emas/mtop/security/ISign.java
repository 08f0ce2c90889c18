/*
 * Stand-in for the EMAS MTOP network library (com.alibaba.emas.mtop, not served here): signing of calls.
 */
package com.alibaba.emas.mtop.security;

import com.alibaba.emas.mtop.mtop.global.MtopConfig;

public interface ISign {
    void init(MtopConfig config);

    String getAppKey(AppKeyParam param);

    class AppKeyParam {
        public final int index;
        public final String authCode;

        public AppKeyParam(int index, String authCode) {
            this.index = index;
            this.authCode = authCode;
        }
    }
}
