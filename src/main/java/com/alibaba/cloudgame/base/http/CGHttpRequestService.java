/*
 * updateHttpInfo builds the state every call needs: an MTOP config, a Signer over the client
 * secret, the device info and, when the config asks for it, a server-time offset fetched in the
 * background. syncRequest merges the caller's parameters with deviceInfo into one JSON string. It
 * sends that string as the data query parameter for GET or as the body otherwise, then signs it
 * and adds the x-appkey, x-t, x-utdid and x-sign headers. asyncRequest runs syncRequest on the SDK
 * executor and passes null to the callback on any failure. degrade and the offset are volatile
 * because a worker thread writes the offset and request threads read both.
 */
package com.alibaba.cloudgame.base.http;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.cloudgame.DeviceInfo;
import com.alibaba.cloudgame.base.analytics.CGAnalyticsService;
import com.alibaba.cloudgame.base.utils.LogUtil;
import com.alibaba.cloudgame.service.CGTaskExecutorsService;
import com.alibaba.cloudgame.service.event.CGGameEventUtil;
import com.alibaba.cloudgame.service.model.CGHttpCallBack;
import com.alibaba.cloudgame.service.model.CGHttpRequest;
import com.alibaba.cloudgame.service.model.CGHttpResponse;
import com.alibaba.cloudgame.service.protocol.CGHttpRequestProtocol;
import com.alibaba.emas.mtop.mtop.global.MtopConfig;
import com.alibaba.emas.mtop.mtop.global.SwitchConfig;
import com.alibaba.emas.mtop.mtop.util.ServerTimeUtil;
import com.alibaba.emas.mtop.network.domain.Request;
import com.alibaba.emas.mtop.network.domain.Response;
import com.alibaba.fastjson.JSON;
import com.alibaba.sdk.android.tbrest.sign.Signer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's HTTP module over the MTOP gateway: a call of API a, version v goes to
 * {scheme}{mtopDomain}/{entrance}/a/v/ with the parameters (and the device info) as JSON, signed
 * with the client secret. The device clock is corrected by the gateway's server time.
 */
public class CGHttpRequestService implements CGHttpRequestProtocol {
    public static final String TAG = "CGHttpRequestService";
    public static final String MTOP_INSTANCE_ID = "cloudgame";

    public Context mContext;
    /**
     * Null until updateHttpInfo runs; syncRequest checks it to tell whether the module is set up.
     */
    public MtopConfig mtopConfig;
    public Signer signer;
    public DeviceInfo deviceInfo;
    public volatile boolean degrade;
    /**
     * Server time minus local time in ms, so a server 1000 ms ahead gives +1000. Stays 0 while the
     * server time is unknown.
     */
    public volatile long timeOffsetMillis;

    @Override
    public void initHttpRequest(Context context, String clientId, String clientSecret) {
        updateHttpInfo(context, clientId, clientSecret, null);
    }

    @Override
    public void initHttpRequest(Context context, String clientId, String clientSecret, String domain) {
        updateHttpInfo(context, clientId, clientSecret, domain);
    }

    @Override
    public Context getHttpContext() {
        return mContext;
    }

    /** A null or empty domain keeps the gateway's default host. */
    @Override
    public void updateHttpInfo(Context context, String clientId, String clientSecret, String domain) {
        // Keeps the application context when there is one, so this long-lived service does not
        // hold an Activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        MtopConfig.Builder builder = new MtopConfig.Builder()
                .instanceId(MTOP_INSTANCE_ID)
                .context(mContext)
                .appKey(clientId)
                .appSecret(clientSecret);
        if (!TextUtils.isEmpty(domain)) {
            builder.mtopDomain(domain.replaceFirst("^https?://", ""));
        }
        final MtopConfig config = builder.build();
        config.initConfig();
        // Assigned only after initConfig has completed.
        mtopConfig = config;
        signer = new Signer(config.getAppKey(), clientSecret, true);
        deviceInfo = new DeviceInfo(mContext);
        // The offset is filled in later, so calls made before it arrives are timed by the local
        // clock alone.
        if (config.setTimeOffset) {
            CGTaskExecutorsService.getInstance().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        long serverTime = ServerTimeUtil.getServerTime(config);
                        // A non-positive answer leaves the previous offset unchanged.
                        if (serverTime > 0) {
                            timeOffsetMillis = serverTime - System.currentTimeMillis();
                        }
                    } catch (Exception e) {
                        LogUtil.e(TAG, "server time: " + e);
                    }
                }
            });
        }
    }

    /** With degrade on, calls go over plain HTTP. */
    @Override
    public void setGloabalHttpDegrade(boolean enable) {
        degrade = enable;
    }

    /** The answer of a 2xx call; null when the module is not set up or the call fails. */
    @Override
    public CGHttpResponse syncRequest(@NonNull CGHttpRequest httpRequest) {
        MtopConfig config = mtopConfig;
        if (config == null) {
            LogUtil.e(TAG, "http module not initialised: " + httpRequest.apiName);
            return null;
        }
        // Copied into a new map so the caller's map is not changed. A caller key named deviceInfo
        // is overwritten.
        Map<String, Object> parameters = new HashMap<>();
        if (httpRequest.parameters != null) {
            parameters.putAll(httpRequest.parameters);
        }
        parameters.put("deviceInfo", deviceInfo.getSystemInfoMap());
        String data = JSON.toJSONString(parameters);
        String time = String.valueOf(getCorrectionTimeMillis());
        // An empty version becomes 1.0, and that same value goes into both the URL and the
        // signature.
        String version = TextUtils.isEmpty(httpRequest.version) ? "1.0" : httpRequest.version;
        String url = getScheme(config) + config.mtopDomain + "/" + config.entrance + "/" + httpRequest.apiName + "/" + version + "/";

        Request request = new Request();
        // Any method other than GET, null included, is sent as POST.
        request.method = "GET".equalsIgnoreCase(httpRequest.method) ? "GET" : "POST";
        if ("GET".equals(request.method)) {
            // URLEncoder.encode without a charset uses the platform default, which is UTF-8 on
            // Android.
            request.url = url + "?data=" + URLEncoder.encode(data);
        } else {
            request.url = url;
            request.body = data.getBytes(StandardCharsets.UTF_8);
            request.headers.put("Content-Type", "application/json; charset=utf-8");
        }
        request.headers.put("x-appkey", config.getAppKey());
        request.headers.put("x-t", time);
        request.headers.put("x-utdid", deviceInfo.utdid);
        // The signed string joins appKey, the same time as x-t, API name, version and data with
        // "&". A null signature just omits x-sign.
        String sign = signer.sign(config.getAppKey() + "&" + time + "&" + httpRequest.apiName + "&" + version + "&" + data);
        if (sign != null) {
            request.headers.put("x-sign", sign);
        }

        Response response = config.callFactory.newCall(request).execute();
        // Any 2xx counts as success, 204 included, and a null body becomes an empty dataJson.
        if (response.code / 100 == 2) {
            CGHttpResponse result = new CGHttpResponse();
            result.code = response.code;
            result.dataJson = response.body == null ? "" : new String(response.body, StandardCharsets.UTF_8);
            return result;
        }
        LogUtil.e(TAG, httpRequest.apiName + " failed: " + response.code + " " + response.message);
        // Only non-2xx statuses are reported here. Exceptions thrown by execute are not caught in
        // this method; asyncRequest catches them.
        if (httpRequest.needSendErrorEvent) {
            // An empty chain type falls back to the init chain.
            CGGameEventUtil.reportMonitorEvent(TextUtils.isEmpty(httpRequest.chainType) ? CGAnalyticsService.CHAIN_TYPE_INIT : httpRequest.chainType,
                    "event", "httpRequest", httpRequest.apiName, null, String.valueOf(response.code), response.message, null);
        }
        return null;
    }

    private String getScheme(MtopConfig config) {
        // Any ":port" suffix is removed so that only the host is tested against the IPv4 pattern.
        String host = config.mtopDomain.contains(":") ? config.mtopDomain.substring(0, config.mtopDomain.indexOf(":")) : config.mtopDomain;
        // Plain HTTP is used when degrade is on, the host is an IPv4 literal, or the SSL switch is
        // off; HTTPS is used only when none of these holds.
        boolean plain = degrade || ServerTimeUtil.ipv4Pattern.matcher(host).matches()
                || !SwitchConfig.getInstance().isGlobalSpdySslSwitchOpen();
        return plain ? "http://" : "https://";
    }

    @Override
    public void asyncRequest(@NonNull final CGHttpRequest httpRequest, final CGHttpCallBack httpCallBack) {
        CGTaskExecutorsService.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                CGHttpResponse response = null;
                try {
                    // Exceptions from syncRequest are logged here, so the callback still runs and
                    // receives null.
                    response = syncRequest(httpRequest);
                } catch (Exception e) {
                    LogUtil.e(TAG, httpRequest.apiName + " failed: " + e);
                }
                if (httpCallBack != null) {
                    httpCallBack.callBack(response);
                }
            }
        });
    }

    @Override
    public long getCorrectionTimeMillis() {
        // Equals the local clock until a server offset has been stored.
        return System.currentTimeMillis() + timeOffsetMillis;
    }
}
