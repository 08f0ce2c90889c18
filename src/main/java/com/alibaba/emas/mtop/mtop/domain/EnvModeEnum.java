/*
 * Names the target server environment, from online through pre-release and test to a test sandbox,
 * each with an integer code.
 */
package com.alibaba.emas.mtop.mtop.domain;

/**
 * 目标机房环境
 */
public enum EnvModeEnum {
    /**
     * 线上环境
     */
    ONLINE(0),

    /**
     *预发环境
     */
    PREPARE(1),

    /**
     * 测试环境
     */
    TEST(2),

    /**
     * 测试沙箱
     */
    TEST_SANDBOX(3),
    ;

    public int envMode;

    /**
     * The codes run 0 to 3 in declaration order.
     */
    EnvModeEnum(int envMode){
        this.envMode = envMode;
    }

    public final int getEnvMode() {
        return this.envMode;
    }
}
