/*
 * Stand-in for the EMAS MTOP network library (com.alibaba.emas.mtop, not served here): signing with an app key and secret held in the app.
 */
package com.alibaba.emas.mtop.security;

import com.alibaba.emas.mtop.mtop.global.MtopConfig;

public class LocalInnerSignImpl implements ISign {
    public final String appKey;
    public final String appSecret;
    public MtopConfig config;

    public LocalInnerSignImpl(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    @Override
    public void init(MtopConfig config) {
        this.config = config;
    }

    /** This sign holds one key, whatever the index. */
    @Override
    public String getAppKey(AppKeyParam param) {
        return appKey;
    }
}
