/*
 * Report levels that decide which crash fields are sent, each with a text label used in logs.
 */
package com.alibaba.cloudgame.crash.sender;

public enum  AcgCrashSenderType {
    SEND_ALL("send_all")
    , SEND_STACK("send_stack")
    , SEND_CRASH_EVENT("send_event");

    public String describe;

    AcgCrashSenderType(String describe) {
        this.describe = describe;
    }

    public String getDescribe() {
        return this.describe;
    }
}
