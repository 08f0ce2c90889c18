package com.alibaba.cloudgame.plugin.network;

import java.util.List;

/**
 * One host of an HTTP-DNS answer with its addresses, best first.
 */
public class DnsItem {
    public String host;
    public List<String> ips;
}
