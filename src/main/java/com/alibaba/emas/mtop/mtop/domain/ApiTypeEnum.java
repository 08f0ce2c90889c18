/*
 * Lists API categories, each with the string code that getApiType returns; only the open platform
 * type is defined.
 */
package com.alibaba.emas.mtop.mtop.domain;

/**
 * API类型
 */
public enum ApiTypeEnum {
    /**
     * isv开放平台类型
     */
    ISV_OPEN_API("isv_open_api"),

    ;

    public String apiType;

    ApiTypeEnum(String apiType){
        this.apiType = apiType;
    }

    public final String getApiType() {
        return this.apiType;
    }
}
