/*
 * Names the two JSON response formats, each mapped to the lowercase string code returned by
 * getJsonType.
 */
package com.alibaba.emas.mtop.mtop.domain;

/**
 * json类型
 */
public enum JsonTypeEnum {
    JSON("json"),

    ORIGINALJSON("originaljson"),

    ;

    public String jsonType;

    JsonTypeEnum(String jsonType){
        this.jsonType = jsonType;
    }

    public final String getJsonType() {
        return this.jsonType;
    }

}
