package com.alibaba.cloudgame.plugin.network;

import java.util.List;

/**
 * An HTTP-DNS answer; mValidTime is the day (yyyy-MM-dd) it was fetched, it holds for that day.
 */
public class DnsResponse {
    public List<DnsItem> dns;
    public String mValidTime;
}
