package com.alibaba.cloudgame.service.model;

import java.util.HashMap;

/**
 * One call of the SDK's HTTP module: an API name and version with its parameters.
 */
public class CGHttpRequest {
    public String apiName;
    public String version;
    public HashMap<String, Object> parameters = new HashMap<>();
    /** "POST" or "GET". */
    public String method = "POST";
    /** When true, a failed call is reported as an analytics event. */
    public boolean needSendErrorEvent;
    public String chainType;
}
