/*
 * Carries a canned response for one API: status code, header value lists keyed by name, and the
 * raw body bytes.
 */
package com.alibaba.emas.mtop.mtop.domain;

import java.util.List;
import java.util.Map;

public final class MockResponse {

    public String api;

    public byte[] byteData;

    public int statusCode;

    public Map<String, List<String>> headers;

    @Override
    public final String toString() {
        // The body bytes are decoded with the platform default charset for display.
        return "MockResponse{" +
            "api='" + api + '\'' +
            ", statusCode=" + statusCode +
            ", headers=" + headers +
            ", byteData=" + new String(byteData) +
            '}';
    }
}
