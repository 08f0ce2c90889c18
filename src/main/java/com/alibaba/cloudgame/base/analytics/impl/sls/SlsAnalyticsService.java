/*
 * Sends analytics events as log records through a log producer client whose destination and
 * credentials come from saved preferences or from a server request. init builds the producer,
 * creates the shared logParams map and either applies a complete, unexpired stored config or calls
 * fetchRemoteConfig. The fetch callback replaces configObject, saves it, pushes it into
 * producerConfig and reports init success once. commitEvent merges version, carrier and per-event
 * fields into logParams and sends the whole map as one log. If a send is rejected as unauthorized
 * or invalid, another fetch starts, and isRefreshingToken stops a second fetch from starting while
 * one is running.
 */
package com.alibaba.cloudgame.base.analytics.impl.sls;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.cloudgame.base.analytics.CGAnalyticsService;
import com.alibaba.cloudgame.base.global.CGConfig;
import com.alibaba.cloudgame.base.global.CarrierInfo;
import com.alibaba.cloudgame.base.utils.LogUtil;
import com.alibaba.cloudgame.base.utils.StorageTools;
import com.alibaba.cloudgame.service.CloudGameService;
import com.alibaba.cloudgame.service.model.CGHttpCallBack;
import com.alibaba.cloudgame.service.model.CGHttpRequest;
import com.alibaba.cloudgame.service.model.CGHttpResponse;
import com.alibaba.cloudgame.service.model.CGServiceClusterType;
import com.alibaba.cloudgame.service.protocol.CGHttpRequestProtocol;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.sls.android.producer.Log;
import com.aliyun.sls.android.producer.LogProducerCallback;
import com.aliyun.sls.android.producer.LogProducerClient;
import com.aliyun.sls.android.producer.LogProducerConfig;
import com.aliyun.sls.android.producer.LogProducerException;
import com.aliyun.sls.android.producer.LogProducerResult;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 云游戏阿里云数据上报服务
 */
public class SlsAnalyticsService extends CGAnalyticsService {

    public String TAG = "CGSLSAnalyticsService";

    /**
     * Both stay null if initProducer catches a LogProducerException. commitEvent checks
     * producerClient and then drops every event.
     */
    public LogProducerConfig producerConfig = null;
    public LogProducerClient producerClient = null;

    //初始化状态的记录
    public boolean hasInit;
    //是否正在 刷新 token
    public volatile boolean isRefreshingToken;

    //上报的基本参数
    public Map<String, String> logParams;
    /**
     * Replaced as a whole by the fetch callback. savePreferences and applyProducerConfig always
     * read whichever instance is current at the time.
     */
    public CGSLSConfigObject configObject;
    public CarrierInfo carrierInfo;

    /**
     * Builds the producer with fixed limits but no endpoint, project, store or credentials;
     * applyProducerConfig supplies those later. Worked sizes: a packet closes at 1024*1024 bytes
     * or 1024 logs, and the buffer limit is 64*1024*1024 bytes. Persistence allows 10 files of
     * 1024*1024 bytes each, up to 65536 logs, and the max log delay is 7*24*3600 = 604800 seconds.
     */
    private void initProducer() {
        try {
            //初始化 客户端配置
            producerConfig = new LogProducerConfig(mContext);
            producerConfig.setTopic("paas_sdk_android");
            //设置日志公共参数
            producerConfig.addTag("paas_sdk", "android");
            //配置日志大小上限
            producerConfig.setPacketLogBytes(1024 * 1024);
            //配置日志条数限制
            producerConfig.setPacketLogCount(1024);
            //设置单次发送数据超时时间
            producerConfig.setPacketTimeout(3000);
            //设置单个客户端的缓冲上限
            producerConfig.setMaxBufferLimit(64 * 1024 * 1024);
            //设置发送日志并行数
            producerConfig.setSendThreadCount(1);
            //持久化设置，缓存到本地
            producerConfig.setPersistent(1);
            producerConfig.setPersistentFilePath(mContext.getFilesDir() + "/log.dat");
            //配置立即发送
            producerConfig.setPersistentForceFlush(1);
            //持久化文件最大数
            producerConfig.setPersistentMaxFileCount(10);
            //持久化文件大小
            producerConfig.setPersistentMaxFileSize(1024 * 1024);
            //持久化日志条数上限
            producerConfig.setPersistentMaxLogCount(65536);
            //设置http连接超时时间
            producerConfig.setConnectTimeoutSec(10);
            //设置http发送超时
            producerConfig.setSendTimeoutSec(15);
            //destroy调用后 等待发送的最长时间，超时后数据落盘到本地
            producerConfig.setDestroyFlusherWaitSec(2);
            //destroy调用后 等待发送的最长时间，超时后数据落盘到本地
            producerConfig.setDestroySenderWaitSec(2);
            //配置日志压缩格式
            producerConfig.setCompressType(1);
            //配置 ntp时间偏移
            producerConfig.setNtpTimeOffset(3);
            //配置延迟上报的 时间
            producerConfig.setMaxLogDelayTime(7 * 24 * 3600);
            producerConfig.setDropDelayLog(0);
            producerConfig.setDropUnauthorizedLog(0);
            //初始化发送客户端
            producerClient = new LogProducerClient(producerConfig, new LogProducerCallback() {
                @Override
                public void onCall(int resultCode, String requestId, String errorMessage, int rawSize, int compressedSize) {
                    // Maps the raw integer code to the enum, so the switch below can compare
                    // against named results.
                    LogProducerResult logProducerResult = LogProducerResult.fromInt(resultCode);
                    switch (logProducerResult) {
                        case LOG_PRODUCER_OK:
                            break;
                        // Both results trigger a remote config fetch (none while one is running),
                        // which pushes new credentials into producerConfig through savePreferences.
                        case LOG_PRODUCER_PARAMETERS_INVALID:
                        case LOG_PRODUCER_SEND_UNAUTHORIZED:
                            LogUtil.e(TAG, "send unauthorized!");
                            if (!isRefreshingToken) {
                                fetchRemoteConfig();
                            }
                            break;
                        // Every other failure is only logged with its code and message, and no
                        // config refresh is started for it.
                        default:
                            LogUtil.e(TAG, " result ： " + resultCode + ":" + errorMessage);
                    }
                }
            });

        } catch (LogProducerException e) {
            // After this, producerClient is null and producerConfig may be partly set. Events are
            // then ignored until init runs again.
            LogUtil.e(TAG, e.getMessage());
        }
    }

    /**
     * Copies carrier extras into logParams. String values go in as they are, Map values as JSON
     * text, and values of any other type are skipped. Because logParams keeps its entries between
     * events, these keys also appear in every later log unless a new value overwrites them.
     */
    private void addCarrierFields() {
        if (carrierInfo != null) {
            Map<String, Object> tempMap = carrierInfo.extras;
            if (tempMap != null) {
                Set<String> keys = tempMap.keySet();
                for (String keyValue : keys) {
                    Object objectValue = carrierInfo.extras.get(keyValue);
                    String strValue = null;
                    if (objectValue instanceof String) {
                        strValue = (String) objectValue;
                    } else if (objectValue instanceof Map) {
                        strValue = JSON.toJSONString(objectValue);
                    } else {
                        continue;
                    }
                    putParam(keyValue, strValue);
                }
                // Added only when extras is non-null, and putParam drops it when getCarrier
                // returns an empty value.
                putParam("carrier", carrierInfo.getCarrier(mContext));
            }
        }
    }

    /**
     * 添加固定的参数
     */
    private void addVersionFields() {
        //SDK_VERSION
        if (!TextUtils.isEmpty(mSdkVersion)) {
            // An empty version is skipped, not removed, so a value stored by an earlier event
            // stays in the map.
            putParam("sdk_version", mSdkVersion);
        }

        //APP_VERSION
        if (!TextUtils.isEmpty(mAppVersion)) {
            putParam("app_version", mAppVersion);
        }

        //Plugin Version
        if (!TextUtils.isEmpty(mPluginVersion)) {
            putParam("plugin_version", mPluginVersion);
        }

        //utdid
        if (!TextUtils.isEmpty(mUtdid)) {
            putParam("utdid", mUtdid);
        }
    }

    /**
     * Adds fields in three layers, and each layer can overwrite the one before it on the same key.
     * First come identity fields from inherited state, then selected entries of the nested "args"
     * map under new names, then every top-level String or Map entry of arg under its own key. For
     * example, arg {"module":"x"} replaces the module value taken from page, and arg
     * {"args":{"chainId":7}} yields chain_id "7" and also args as its JSON text.
     */
    private void addLogFields(String page, String phase, Map<String, Object> arg) {
        //获取sls 配置的 参数
        if (configObject != null) {
            //bizSig、token
            putParam("biz_sign", configObject.bizSig);
            // Null or empty values are ignored by putParam, so a key keeps whatever value an
            // earlier event left in logParams.
            putParam("token", configObject.token);
        }

        //accessKey
        putParam("access_key", mAccessKey);

        //游戏id
        putParam("game_id", mGameId);

        //游戏 版本
        putParam("game_version_id", mGameVersionId);

        //游戏 类型
        putParam("game_type", mGameType);

        //guid
        putParam("guid", mGuid);

        //vm_id
        putParam("vm_id", mVmId);

        //instance_id
        putParam("instance_id", mInstanceId);

        //container_id
        putParam("container_id", mContainerId);

        //游戏研发商
        putParam("game_isv", mGameISV);

        //module
        putParam("module", page);

        //phase
        putParam("phase", phase);

        //local_timestamp
        putParam("local_timestamp", Long.toString(System.currentTimeMillis()));

        if (arg != null) {
            addArgIfPresent("isp", "isp", arg);
            addArgIfPresent("event", "event", arg);
            addArgIfPresent("entity", "entity", arg);
            addArgIfPresent("chain_type", "chainType", arg);
            addArgIfPresent("chain_id", "chainId", arg);
            addArgIfPresent("game_session", "gameSession", arg);
            addArgIfPresent("region_id", "regionId", arg);
            // The source keys follow the caller's names and the target keys follow the log's
            // names, e.g. ISV_SDK_VERSION_NAME in args becomes isv_sdk_version.
            addArgIfPresent("isv_sdk_version", "ISV_SDK_VERSION_NAME", arg);
            addArgIfPresent("timestamp_offset", "timestamp_offset", arg);
            addArgIfPresent("game_session","gameSession", arg);

            // Map values are written as JSON text. Numbers, booleans and other types at this level
            // are skipped, unlike the String.valueOf path used for the nested "args" entries.
            Set<String> keys = arg.keySet();
            for (String keyValue : keys) {
                if (keyValue == null) {
                    continue;
                }
                Object objectValue = arg.get(keyValue);
                String strValue = null;
                if (objectValue instanceof String) {
                    strValue = (String) objectValue;
                } else if (objectValue instanceof Map) {
                    strValue = JSON.toJSONString(objectValue);
                } else {
                    continue;
                }
                putParam(keyValue, strValue);
            }
        }
    }

    /**
     * Needs init first, because logParams and producerClient are null before it and the event is
     * then dropped. The log is built from the whole accumulated logParams map, so it holds fields
     * from earlier events as well as this one. The send outcome is reported later through the
     * onCall callback set up in initProducer.
     */
    @Override
    public void commitEvent(String page, String phase, Map<String, Object> arg) {
        if (null != logParams && null != producerClient) {
            Log log = new Log();
            //添加固定的参数
            addVersionFields();
            //添加运营商参数
            addCarrierFields();
            //添加 消息的参数
            addLogFields(page, phase, arg);
            //设置参数
            Set<Map.Entry<String, String>> keys = logParams.entrySet();
            for (Map.Entry<String, String> entry : keys) {
                if (null == entry) {
                    continue;
                }
                String keyValue = entry.getKey();
                String strValue = entry.getValue();
                // token 不输出明文
                LogUtil.e(TAG, keyValue + " : " + ("token".equals(keyValue) ? "***" : strValue));
                log.putContent(keyValue, strValue);
            }
            // A non-OK result is logged and the method returns, and the event is not retried here.
            // A null or OK result falls through to the final log line.
            LogProducerResult res = producerClient.addLog(log);
            LogUtil.e(TAG, "res : " + res);
            if (res != null) {
                LogUtil.e(TAG, "res : " + res.ordinal());
            }
            if (res != null && res.ordinal() != LogProducerResult.LOG_PRODUCER_OK.ordinal()) {
                LogUtil.e(TAG, "LogProducerResult is : " + res.toString());
                return;
            }
            LogUtil.e(TAG, "LogProducerResult is null");
        }
    }

    private void reset() {
        producerConfig.setEndpoint("");
        producerConfig.setProject("");
        producerConfig.setLogstore("");
        producerConfig.setAccessKeyId("");
        producerConfig.setAccessKeySecret("");
    }

    /**
     * 保存sls配置到本地，并应用到日志客户端
     */
    private void savePreferences() {
        // The keys match those read by CGSLSConfigObject(Context); accessKeyId is saved under
        // "access_id" and accessKeySecret under "access_key". The times are saved as decimal
        // strings, so that constructor's Long.parseLong can read them back.
        StorageTools.savePreference(mContext, "token", configObject.token);
        StorageTools.savePreference(mContext, "access_id", configObject.accessKeyId);
        StorageTools.savePreference(mContext, "access_key", configObject.accessKeySecret);
        StorageTools.savePreference(mContext, "end_point", configObject.logEndpoint);
        StorageTools.savePreference(mContext, "project", configObject.logProject);
        StorageTools.savePreference(mContext, "log_store", configObject.logStore);
        StorageTools.savePreference(mContext, "biz_sig", configObject.bizSig);
        StorageTools.savePreference(mContext, "currentTime", Long.toString(configObject.currentTime));
        StorageTools.savePreference(mContext, "expireTime", Long.toString(configObject.expireTime));
        // Saving comes first, so a later init with an unexpired config can skip the network fetch.
        applyProducerConfig();
    }

    /**
     * Needs non-null producerConfig and configObject. It is called from init when the stored
     * config is complete, and from the fetch callback by way of savePreferences.
     */
    private void applyProducerConfig() {
        producerConfig.resetSecurityToken(
                configObject.accessKeyId,
                configObject.accessKeySecret,
                configObject.token
        );
        producerConfig.setEndpoint(configObject.logEndpoint);
        producerConfig.setProject(configObject.logProject);
        producerConfig.setLogstore(configObject.logStore);
    }


    /**
     * Looks only inside the nested map stored under "args", never at the top level of arg. The
     * value is converted with String.valueOf, so the number 5 becomes "5" and a null value becomes
     * the text "null", which putParam keeps.
     */
    private void addArgIfPresent(String targetKey, String sourceKey, Map<String, Object> arg) {
        if ((arg != null) && arg.containsKey("args")) {
            Object objectData = arg.get("args");
            if((objectData instanceof Map)){
                Map<String, Object> subData =(Map)objectData;
                if ((subData != null) && subData.containsKey(sourceKey)) {
                    String argValue = String.valueOf(subData.get(sourceKey));
                    putParam(targetKey, argValue);
                }
            }

        }
    }

    /**
     * Blanks every stored key, so the next init finds an incomplete config and fetches from the
     * server. producerConfig keeps its current credentials. This must run after init, which
     * creates logParams.
     */
    @Override
    public void clearCache() {
        super.clearCache();
        StorageTools.savePreference(mContext, "token", "" );
        StorageTools.savePreference(mContext, "access_id", "");
        StorageTools.savePreference(mContext, "access_key", "");
        StorageTools.savePreference(mContext, "end_point", "");
        StorageTools.savePreference(mContext, "project", "");
        StorageTools.savePreference(mContext, "log_store", "");
        StorageTools.savePreference(mContext, "biz_sig", "");
        StorageTools.savePreference(mContext, "currentTime", "");
        StorageTools.savePreference(mContext, "expireTime", "");
        logParams.clear();
    }

    /**
     * Filters every write to logParams: calls made before init are ignored, and so are null or
     * empty keys and values. This also keeps nulls out of the ConcurrentHashMap, which rejects
     * them.
     */
    private void putParam(String key, String value) {
        if (null == logParams || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        logParams.put(key, value);
    }

    /**
     * 初始化方法
     */
    @Override
    public void init(Context context, String accessKey, String bizId, String sdkVersion, String pluginVersion, InitListener listener) {
        // initProducer runs before logParams and configObject exist, so producerConfig is in place
        // before applyProducerConfig or the fetch can use it.
        super.init(context, accessKey, bizId, sdkVersion, pluginVersion, listener);
        LogUtil.e(TAG, "CGSLSAnalyticsService init");
        //初始化 sls 上报的 client端
        initProducer();
        //初始化上报参数
        logParams = new ConcurrentHashMap<String, String>();
        //获取运营商
        carrierInfo = new CarrierInfo(context);
        //获取本地sls 配置的参数
        configObject = new CGSLSConfigObject(mContext);
        LogUtil.e(TAG, "local LogConfigInfo : " + configObject.toString());
        //本地sls的配置参数是否有效，如果无效，从服务器中获取
        if (null == configObject
                || TextUtils.isEmpty(configObject.logProject)
                || TextUtils.isEmpty(configObject.logStore)
                || TextUtils.isEmpty(configObject.accessKeyId)
                || TextUtils.isEmpty(configObject.accessKeySecret)
                || TextUtils.isEmpty(configObject.token)
                || configObject.isExpired()) {
            // Any missing field or an expired config leads here. hasInit and the listener call
            // then come later, from the asynchronous fetch callback.
            LogUtil.e(TAG, "remote refresh token");
            //从服务器刷新数据
            fetchRemoteConfig();
        } else {
            //日志的消息库配置
            LogUtil.e(TAG, "local LogConfigInfo : " + configObject.toString());
            // With a complete stored config, success is reported synchronously. hasInit then stops
            // a later fetch callback, or a repeat init, from calling onSuccess again.
            applyProducerConfig();
            if (!hasInit && null != mOnInitListener) {
                LogUtil.e(TAG, "local LogConfigInfo init success ! ");
                hasInit = true;
                mOnInitListener.onSuccess();
            }
        }
    }

    /**
     * 从服务器获取sls配置
     */
    private void fetchRemoteConfig() {
        // Does nothing when no CGHttpRequestProtocol service is registered: isRefreshingToken
        // stays false, and during init neither onSuccess nor onFailure is called.
        LogUtil.e(TAG, "remote logConfig thread : " + Thread.currentThread().getId() + " isRefreshingToken : " + isRefreshingToken);
        try {
            //获取http 通讯实现 类
            CGHttpRequestProtocol service = CloudGameService.getService(CGHttpRequestProtocol.class);
            if (null != service) {
                // Set before the request is sent and cleared at the end of the callback, so
                // unauthorized results in initProducer do not start a second request while this
                // one is outstanding.
                isRefreshingToken = true;
                HashMap<String, Object> apiRequestParams = new HashMap<String, Object>();
                //创建http请求
                CGHttpRequest httpRequest = new CGHttpRequest();
                //请求的api名字
                String apiName = "";
                // The API name depends on the service cluster type; cluster version 2 uses a
                // different endpoint name and a different response shape.
                if (CGConfig.getInstance().getServiceClusterType().equals(CGServiceClusterType.CLUSTER_VERSION_2)) {
                    apiName = "getSlsConfig";
                } else {
                    apiName = "emas.cloudgame.gaming.cgconfig.sls.querytoken";
                }
                httpRequest.apiName = apiName;
                //请求的api版本
                httpRequest.version = "1.0";
                //请求的参数
                httpRequest.parameters = apiRequestParams;
                //请求的方法 POST or GET
                httpRequest.method = "POST";
                //需要发送错误日志
                httpRequest.needSendErrorEvent = true;
                httpRequest.chainType = CHAIN_TYPE_INIT;
                //发送异步的http 请求
                service.asyncRequest(httpRequest, new CGHttpCallBack() {
                    @Override
                    public void callBack(CGHttpResponse result) {
                        if (null != result) {
                            LogUtil.e(TAG, "remote logConfig received");
                            try {
                                CGSLSConfigObject slsConfigObject = null;
                                String logConfig = "";
                                // For cluster version 2, the config is read from the "model" key
                                // of dataJson. For other clusters, dataJson itself is parsed as
                                // the config.
                                if (CGConfig.getInstance().getServiceClusterType().equals(CGServiceClusterType.CLUSTER_VERSION_2)) {
                                    JSONObject logJsonObject = JSON.parseObject(result.dataJson);
                                    if (null != logJsonObject) {
                                        logConfig = logJsonObject.getString("model");
                                        slsConfigObject = JSON.parseObject(logConfig, CGSLSConfigObject.class);
                                    }
                                } else {
                                    logConfig = result.dataJson;
                                    //解析结果
                                    slsConfigObject = JSON.parseObject(logConfig, CGSLSConfigObject.class);
                                }
                                if (null != slsConfigObject) {
                                    configObject = slsConfigObject;
                                    //保存配置到本地并更新日志客户端
                                    savePreferences();
                                    // onSuccess fires only on the first successful load. The
                                    // failure codes -1, -3 and -2 (from the catch block) reach the
                                    // listener on any fetch, including refreshes after init has
                                    // already succeeded.
                                    if (!hasInit && null != mOnInitListener) {
                                        LogUtil.e(TAG, "remote LogConfigInfo success ! ");
                                        hasInit = true;
                                        mOnInitListener.onSuccess();
                                    }
                                } else {
                                    if (null != mOnInitListener) {
                                        mOnInitListener.onFailure(-1, "config data is null");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (null != mOnInitListener) {
                                    mOnInitListener.onFailure(-2, "data exception");
                                }
                            }
                        } else {
                            LogUtil.e(TAG, "response result is null");
                            if (null != mOnInitListener) {
                                mOnInitListener.onFailure(-3, "data is null");
                            }
                        }
                        // Cleared for a null response, a parsed response and a parsing exception
                        // alike, so a later unauthorized result can start a new fetch.
                        isRefreshingToken = false;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
