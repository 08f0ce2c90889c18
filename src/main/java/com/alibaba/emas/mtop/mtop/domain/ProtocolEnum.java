/*
 * Maps each transport protocol to its URL scheme prefix, including "://", ready to prepend to a
 * host.
 */
package com.alibaba.emas.mtop.mtop.domain;

public enum ProtocolEnum {
    HTTP("http://"),
    HTTPSECURE("https://"),
    ;

    public String protocol;

    ProtocolEnum(String protocol){
        this.protocol = protocol;
    }

    public final String getProtocol() {
        return this.protocol;
    }
}
