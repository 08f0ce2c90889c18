/*
 * Keeps a fixed, ordered list of lowercase header names that all begin with "x-", built once by
 * the static initializer when the class is initialized.
 */
package com.alibaba.emas.mtop.common.util;

import java.util.ArrayList;
import java.util.List;

public final class HeaderKeys {

    /**
     * The list is public, static and modifiable, so every caller shares one instance and any
     * change made through it is seen by all other code reading it.
     */
    public static List<String> headers = new ArrayList<String>();
    static {
        // ArrayList keeps insertion order, so code iterating the list sees the names in the order
        // they are added below.
        headers.add("x-app-conf-v");
        headers.add("x-orange-p-i");
        headers.add("x-orange-q");
        headers.add("x-bin-length");
        headers.add("x-systime");
        headers.add("x-act");
        headers.add("x-wuat");
        headers.add("x-act-hint");
        headers.add("x-ua");
        headers.add("x-sid");
        headers.add("x-uid");
        headers.add("x-t");
        headers.add("x-appkey");
        headers.add("x-ttid");
        headers.add("x-devid");
        headers.add("x-location");
        headers.add("x-sign");
        headers.add("x-pv");
        headers.add("x-nq");
        headers.add("x-nettype");
        headers.add("x-netinfo");
        headers.add("x-utdid");
        headers.add("x-umt");
        headers.add("x-mini-wua");
        headers.add("x-app-ver");
        headers.add("x-reqbiz-ext");
        headers.add("x-page-name");
        headers.add("x-page-url");
        headers.add("x-page-mab");
        headers.add("x-exttype");
        headers.add("x-extdata");
        headers.add("x-location-ext");
        headers.add("x-s-traceid");
        headers.add("x-c-traceid");
        headers.add("x-priority-data");
        headers.add("x-features");
        headers.add("x-retcode");
        headers.add("x-mapping-code");
        headers.add("x-session-ret");
    }
}
