/*
 * Holds the settings of one gateway client instance and keeps a static registry of such configs
 * keyed by instance id. A caller fills a Builder, and its build step does four things: it checks
 * that a context and a signing source exist, uses "default" as the id when none is set, creates
 * the config, and registers it, replacing any earlier config under the same id. initConfig must
 * then run. It pushes the device id and ttid into XState, lets the signer set up and derive the
 * app key, and supplies default stats, anti-attack, call factory and filter manager objects for
 * any left null. Properties are read lazily, once, from an asset file and merged with values
 * registered at runtime. The feature, header, query and AB-test collections are concurrent ones
 * that other code may change after construction.
 */
package com.alibaba.emas.mtop.mtop.global;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.emas.mtop.framework.manager.impl.DefaultFilterManager;
import com.alibaba.emas.mtop.framework.manager.FilterManager;
import com.alibaba.emas.mtop.cache.Cache;
import com.alibaba.emas.mtop.common.util.StringUtils;
import com.alibaba.emas.mtop.common.util.TBSdkLog;
import com.alibaba.emas.mtop.mtop.antiattack.AntiAttackHandler;
import com.alibaba.emas.mtop.mtop.antiattack.DefaultAntiAttackHandler;
import com.alibaba.emas.mtop.mtop.domain.EnvModeEnum;
import com.alibaba.emas.mtop.mtop.network.NetworkPropertyService;
import com.alibaba.emas.mtop.mtop.stat.DefaultUploadStats;
import com.alibaba.emas.mtop.mtop.stat.IUploadStats;
import com.alibaba.emas.mtop.network.Call;
import com.alibaba.emas.mtop.network.impl.ANetworkCallFactory;
import com.alibaba.emas.mtop.security.ISign;
import com.alibaba.emas.mtop.security.LocalInnerSignImpl;
import com.alibaba.emas.mtop.xstate.XState;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

public class MtopConfig {

    /**
     * Zero-length array whose only use in this class is to appear in toString, where it prints as
     * []; as an object it can also serve as a monitor.
     */
    public final byte[]      lock                 = new byte[0];

    /**
     * Static registry keyed by instance id. putConfig, called from Builder.build, fills it, and
     * getMtopConfigByID reads it; a later build with the same id replaces the earlier entry.
     */
    public static final Map<String, MtopConfig> configs = new HashMap<>();

    // MtopConfig ID
    final public String             instanceId;

    // 环境
    final public EnvModeEnum        envMode;

    /**
     * Entry name: "gw" unless the builder was given a non-empty value.
     */
    public final String             entrance;

    final public Context            context;
    // app签名对应的序号
    final public int               appKeyIndex;

    final public String          authCode;

    final public String          wuaAuthCode;

    /**
     * Signer that initConfig sets up and asks for the app key; build makes sure it is non-null,
     * either as given or created from appKey and appSecret.
     */
    final public ISign               sign;
    // appkey
    public String                appKey;
    // ttid
    final public String                ttid;
    // appVersion
    final public String                appVersion;
    // 设备ID
    public String                      deviceId;

    /**
     * Process id, which defaults to the pid of the process that created the Builder.
     */
    final public int                  processId;
    // x-orange-q
    public String                      xOrangeQ;

    /**
     * Volatile and never set in this class, so it reads 0 until other code assigns it.
     */
    public volatile long xAppConfigVersion;

    /**
     * Copied from the builder with no default supplied here, so it stays null if the builder had
     * none.
     */
    public Cache                      cacheImpl;

    /**
     * Null after construction when the builder had none; initConfig replaces null with a
     * DefaultUploadStats.
     */
    public IUploadStats                uploadStats;

    /**
     * Null after construction when unset; initConfig fills it with a DefaultAntiAttackHandler
     * built on the context.
     */
    public AntiAttackHandler          antiAttackHandler;

    /**
     * Not set by the constructor; initConfig hands the ttid to it only if it was assigned before
     * that call.
     */
    public NetworkPropertyService networkPropertyService;

    public volatile boolean enableHeaderUrlEncode;

    public int protocolVersion;

    /**
     * Copy-on-write set, so readers iterate a snapshot without locking while each add copies the
     * whole set.
     */
    final public Set<Integer> mtopFeatures     = new CopyOnWriteArraySet<>();

    /**
     * Holds the asset-file entries plus registered ones; read it through getMtopProperties so the
     * file is loaded first.
     */
    public final Map<String, String> mtopProperties       = new ConcurrentHashMap<>();

    public final Map<String, String> mtopGlobalHeaders    = new ConcurrentHashMap<>();

    public final Map<String, String> mtopGlobalQuerys     = new ConcurrentHashMap<>();

    public final Map<String, String> mtopGlobalABTestParams = new ConcurrentHashMap<>();

    /**
     * Becomes true at the first getMtopProperties call, so the asset file is read at most once per
     * config, even when that read failed.
     */
    public AtomicBoolean          loadPropertyFlag       = new AtomicBoolean(false);

    /**
     * Null when unset; initConfig then creates an ANetworkCallFactory on the context.
     */
    public Call.Factory        callFactory;



    /**
     * Final, so it cannot change after build; mtopDomain() on the builder stores its value as
     * given.
     */
    final public String mtopDomain;

    /**
     * Null when unset; initConfig then supplies a DefaultFilterManager.
     */
    public FilterManager       filterManager;

    final public boolean setTimeOffset;

    /**
     * Volatile, so a change made after construction is seen by other threads.
     */
    public volatile boolean notifySessionResult;

    /**
     * Before initConfig this is the builder's appKey, which is null when only a sign was given;
     * after it, this is the value the signer returned.
     */
    public String getAppKey(){
        return appKey;
    }

    /**
     * Copies builder values as they are, with no defaults applied here; networkPropertyService,
     * xAppConfigVersion and the concurrent collections do not come from the builder.
     */
    public MtopConfig(Builder builder) {
        this.instanceId = builder.instanceId;
        this.envMode = builder.envMode;
        this.entrance = builder.entrance;
        this.context = builder.context;
        this.appKeyIndex = builder.appKeyIndex;
        this.authCode = builder.authCode;
        this.wuaAuthCode = builder.wuaAuthCode;
        sign = builder.sign;
        appKey = builder.appKey;
        ttid = builder.ttid;
        appVersion = builder.appVersion;
        deviceId = builder.deviceId;
        processId = builder.processId;
        xOrangeQ = builder.xOrangeQ;

        cacheImpl = builder.cacheImpl;
        uploadStats = builder.uploadStats;
        antiAttackHandler = builder.antiAttackHandler;
        notifySessionResult = builder.notifySessionResult;
        enableHeaderUrlEncode = builder.enableHeaderUrlEncode;
        this.protocolVersion = builder.protocolVersion;
        this.callFactory = builder.callFactory;
        this.filterManager = builder.filterManager;
        this.mtopDomain = builder.mtopDomain;
        this.setTimeOffset = builder.setTimeOffset;
    }

    /**
     * Looks up the previous entry only to tell a replace from a first put in the debug log, then
     * stores the new config either way.
     */
    public static void putConfig(String mtopInstanceID, MtopConfig config) {
        MtopConfig oldConfig = configs.get(mtopInstanceID);
        TBSdkLog.d("emasmtopsdk.MtopConfig",  oldConfig != null ? ("replace " + mtopInstanceID + " config; old: " + (oldConfig.toString() + "; new: " + config))  : "put " + mtopInstanceID + " config; " + config);
        configs.put(mtopInstanceID, config);
    }

    /**
     * Get MtopConfig By instance Id.
     *
     * @param mtopInstanceId
     *            mtopInstanceId MUST NOT be null. if mtopInstanceId is null, we will use "default" instead
     * @return the registered config, or null if none was registered
     */
    public static MtopConfig getMtopConfigByID(String mtopInstanceId) {
        // A null id falls back to "default", the same id build assigns when none was given, so a
        // config built without an id is found by passing null.
        String instanceId = mtopInstanceId != null ? mtopInstanceId : "default";
        MtopConfig config = configs.get(instanceId);
        // Logs but does not throw when nothing is registered, so callers receive null and must
        // check for it.
        if (config == null) {
            TBSdkLog.e("emasmtopsdk.MtopConfig", "please config " + mtopInstanceId + " first");
        }
        return config;
    }

    public Map<String, String> getMtopProperties() {
        // compareAndSet lets only the first caller load the file; every later call, on any thread,
        // goes straight to returning the map.
        if (loadPropertyFlag.compareAndSet(false, true)) {
            // try-with-resources closes the asset stream; a missing file throws, the outer catch
            // logs it, and the map keeps only registered entries.
            try (InputStream inputStream = context.getAssets().open("emasmtopsdk.property")) {
                Properties properties = new Properties();
                properties.load(inputStream);
                if (!properties.isEmpty()) {
                    Iterator<Map.Entry<Object, Object>> iterator = properties.entrySet().iterator();
                    Map.Entry<Object, Object> property;
                    Object name;
                    Object value;
                    while (iterator.hasNext()) {
                        try {
                            property = iterator.next();
                            name = property.getKey();
                            value = property.getValue();
                            // ConcurrentHashMap rejects null keys and values, so such entries are
                            // logged and skipped rather than put.
                            if (name != null && value != null) {
                                this.mtopProperties.put(name.toString(), value.toString());
                            } else {
                                TBSdkLog.e("emasmtopsdk.MtopConfig", "invalid mtopsdk property,key=" + name + ",value=" + value);
                            }
                        } catch (Exception e) {
                            TBSdkLog.e("emasmtopsdk.MtopConfig", "load mtopsdk.property in android assets directory error.", e);
                        }
                    }
                }
                if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.InfoEnable)) {
                    TBSdkLog.i("emasmtopsdk.MtopConfig", " load mtopsdk.property file in android assets directory succeed");
                }
            } catch (Exception e) {
                TBSdkLog.e("emasmtopsdk.MtopConfig", "load mtopsdk.property in android assets directory failed!");
            }
        }
        // Returns the live map rather than a copy, so every reader sees entries that callers add
        // to it.
        return this.mtopProperties;
    }

    /**
     * 初始化 MtopConfig 配置 完成成员属性的默认初始化以及其他配置的初始化
     */
    public void initConfig() {
        // init default XState values
        if (deviceId != null) {
            // XState values are stored under this config's instanceId, so two configs keep
            // separate deviceId and ttid values.
            XState.setValue(instanceId, "deviceId", deviceId);
        }
        if (ttid != null) {
            XState.setValue(instanceId, "ttid", ttid);
            // Only a service assigned before initConfig receives the ttid; one assigned later does
            // not get it from here.
            if (this.networkPropertyService != null) {
                this.networkPropertyService.setTtid(ttid);
            }
        }
        // Supply a default for each collaborator the builder left null; values that were given are
        // kept.
        if (null == uploadStats) {
            uploadStats = new DefaultUploadStats();
        }
        // init must come before getAppKey so the signer already has this config when it derives
        // the key.
        sign.init(this);
        // Overwrites appKey with the signer's answer for appKeyIndex and authCode, so a builder
        // appKey survives only if the signer returns it.
        appKey = sign.getAppKey(new ISign.AppKeyParam(appKeyIndex, authCode));
        if (antiAttackHandler == null) {
            antiAttackHandler = new DefaultAntiAttackHandler(context);
        }
        if (callFactory == null) {
            callFactory = new ANetworkCallFactory(context);
        }
        if (filterManager == null) {
            filterManager = new DefaultFilterManager();
        }
    }

    /**
     * A blank key or value is ignored without logging. Going through getMtopProperties loads the
     * asset file first, so a registered value overrides the file: a file entry a=1 followed by
     * registering ("a","2") leaves a=2.
     */
    public void registerMtopSdkProperty(@NonNull String key, @NonNull String value) {
        if (StringUtils.isNotBlank(key) && StringUtils.isNotBlank(value)) {
            this.getMtopProperties().put(key, value);
            if (TBSdkLog.isLogEnable(TBSdkLog.LogEnable.DebugEnable)) {
                TBSdkLog.d("emasmtopsdk.MtopConfig", "[registerMtopSdkProperty]" + "register MtopSdk Property succeed,key=" + key + ",value=" + value);
            }
        }
    }

    /**
     * Mutable builder whose setters return the builder for chaining; defaults are in the field
     * initializers, and build validates the values and registers the result.
     */
    public static class Builder {

        public String        instanceId;
        /**
         * ONLINE by default; env() stores its argument without a null check.
         */
        public EnvModeEnum   envMode      = EnvModeEnum.ONLINE;
        public String        entrance     = "gw";
        public Context       context      = null;

        // appKey index
        public int           appKeyIndex  = 0;

        // appKey密钥
        public String        appSecret;

        public String        authCode;

        public String        wuaAuthCode;

        // sign
        public ISign      sign;
        // appKey
        public String        appKey;

        // ttid
        public String        ttid;

        // appVersion
        public String        appVersion;

        // deviceId
        public String        deviceId;

        // processId
        public int           processId    = android.os.Process.myPid();

        // x-orange-q
        public String        xOrangeQ;

        public Cache      cacheImpl;

        public IUploadStats  uploadStats;

        public AntiAttackHandler antiAttackHandler;

        public boolean       notifySessionResult = false;

        public boolean       enableHeaderUrlEncode  = false;

        public int           protocolVersion = 0;

        public Call.Factory callFactory = null;

        public FilterManager filterManager = null;

        // The gateway host comes from the "cloudgame.host" setting when it is set (scheme dropped).
        public String        mtopDomain = app.net.CGService.host("acs.m.taobao.com").replaceFirst("^https?://", "");

        /**
         * True unless the builder turns it off.
         */
        public boolean       setTimeOffset = true;


        /**
         * Set instanceId
         */
        public Builder instanceId(String instanceId) {
            // A null or empty id is ignored and the earlier value kept; build turns a still-empty
            // id into "default".
            if (!TextUtils.isEmpty(instanceId)) {
                this.instanceId = instanceId;
            }
            return this;
        }

        /**
         * Set environment. Default is EnvModeEnum.ONLINE
         */
        public Builder env(EnvModeEnum env) {
            // Stores the argument as given, null included.
            this.envMode = env;
            return this;
        }

        /**
         * set entrance
         */
        public Builder entrance(String entrance) {
            // A null or empty entrance is ignored, leaving "gw" or the last non-empty value.
            if (!TextUtils.isEmpty(entrance)) {
                this.entrance = entrance;
            }
            return this;
        }

        /**
         * set context
         */
        public Builder context(Context context) {
            // Keeps the application context rather than the one passed in; null leaves the field
            // unchanged, and build then throws.
            if (context != null) {
                this.context = context.getApplicationContext();
            }
            return this;
        }

        /**
         * 设置appKey index
         */
        public Builder appKeyIndex(int appKeyIndex) {
            this.appKeyIndex = appKeyIndex;
            return this;
        }

        /**
         * 设置appKey密钥
         */
        public Builder appSecret(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        /**
         * 设置authCode
         */
        public Builder authCode(String authCode) {
            // Null is ignored, but an empty string is stored.
            if (authCode != null) {
                this.authCode = authCode;
            }
            return this;
        }

        /**
         * 设置wuaAuthCode
         */
        public Builder wuaAuthCode(String wuaAuthCode) {
            if (wuaAuthCode != null) {
                this.wuaAuthCode = wuaAuthCode;
            }
            return this;
        }

        /**
         * set ISign
         */
        public Builder sign(ISign sign) {
            this.sign = sign;
            return this;
        }

        /**
         * set appKey
         */
        public Builder appKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        /**
         * set ttid
         */
        public Builder ttid(String ttid) {
            this.ttid = ttid;
            return this;
        }

        /**
         * set appVersion
         */
        public Builder appVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        /**
         * set deviceId
         */
        public Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        /**
         * set processId
         */
        public Builder processId(int processId) {
            this.processId = processId;
            return this;
        }

        /**
         * set xOrangeQ
         */
        public Builder xOrangeQ(String orangeQ) {
            this.xOrangeQ = orangeQ;
            return this;
        }

        /**
         * set cache interface
         */
        public Builder cache(Cache cacheImpl) {
            this.cacheImpl = cacheImpl;
            return this;
        }

        /**
         * Sets uploadStats; passing null leaves the choice of default to initConfig.
         */
        public Builder updateStats(IUploadStats uploadStats) {
            this.uploadStats = uploadStats;
            return this;
        }

        public Builder antiAttackHandler(AntiAttackHandler antiAttackHandler) {
            this.antiAttackHandler = antiAttackHandler;
            return this;
        }

        public Builder notifySessionResult(boolean notifySessionResult) {
            this.notifySessionResult = notifySessionResult;
            return this;
        }

        public Builder enableHeaderUrlEncode(boolean enableHeaderUrlEncode) {
            this.enableHeaderUrlEncode = enableHeaderUrlEncode;
            return this;
        }

        public Builder protocolVersion(int protocolVersion) {
            this.protocolVersion = protocolVersion;
            return this;
        }

        public Builder callFactory(Call.Factory callFactory) {
            this.callFactory = callFactory;
            return this;
        }

        public Builder filterManager(FilterManager filterManager) {
            this.filterManager = filterManager;
            return this;
        }

        /**
         * Stored as given, so a value with a scheme keeps that scheme, unlike the default value.
         */
        public Builder mtopDomain(String mtopDomain) {
            this.mtopDomain = mtopDomain;
            return this;
        }

        public Builder setTimeOffset(boolean setTimeOffset) {
            this.setTimeOffset = setTimeOffset;
            return this;
        }

        public MtopConfig build() {
            // Context is required because initConfig and the default collaborators are built on
            // it.
            if (this.context == null) {
                TBSdkLog.e("emasmtopsdk.MtopConfig", "context MUST NOT BE NULL!!!");
                throw new IllegalStateException("context MUST NOT BE NULL!!!");
            }

            // Building needs either a sign or both appKey and appSecret non-empty; an appKey with
            // no appSecret and no sign fails.
            boolean hasSign = (this.sign != null);
            boolean hasAK = !TextUtils.isEmpty(this.appKey) && !TextUtils.isEmpty(this.appSecret);
            if (!(hasSign || hasAK)) {
                TBSdkLog.e("emasmtopsdk.MtopConfig", "please set appKey and aapSecret, or set sign");
                throw new IllegalStateException("please set appKey and aapSecret, or set sign");
            }

            if (TextUtils.isEmpty(instanceId)) {
                instanceId = "default";
            }

            // When appKey and appSecret are both set, they take priority over a given sign: a
            // builder with sign S plus a key and secret ends up with a LocalInnerSignImpl, and S
            // is dropped.
            if (hasAK) {
                sign = new LocalInnerSignImpl(this.appKey, this.appSecret);
            }

            MtopConfig mtopConfig = new MtopConfig(this);
            // Registration happens on every build, so building twice with one id leaves only the
            // second config in the registry.
            putConfig(this.instanceId, mtopConfig);
            return mtopConfig;
        }
    }

    /**
     * Lists nearly every field; putConfig writes this text to the debug log for both the old and
     * the new config.
     */
    @Override
    public String toString() {
        return "MtopConfig{" +
                "instanceId='" + instanceId + '\'' +
                ", envMode=" + envMode +
                ", entrance='" + entrance + '\'' +
                ", context=" + context +
                ", appKeyIndex=" + appKeyIndex +
                ", authCode='" + authCode + '\'' +
                ", wuaAuthCode='" + wuaAuthCode + '\'' +
                ", appKey='" + appKey + '\'' +
                ", sign=" + sign +
                ", ttid='" + ttid + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", processId=" + processId +
                ", xOrangeQ='" + xOrangeQ + '\'' +
                ", xAppConfigVersion=" + xAppConfigVersion +
                ", lock=" + Arrays.toString(lock) +
                ", cacheImpl=" + cacheImpl +
                ", uploadStats=" + uploadStats +
                ", antiAttackHandler=" + antiAttackHandler +
                ", networkPropertyService=" + networkPropertyService +
                ", notifySessionResult=" + notifySessionResult +
                ", enableHeaderUrlEncode=" + enableHeaderUrlEncode +
                ", protocolVersion=" + protocolVersion +
                ", mtopFeatures=" + mtopFeatures +
                ", mtopProperties=" + mtopProperties +
                ", mtopGlobalHeaders=" + mtopGlobalHeaders +
                ", mtopGlobalQuerys=" + mtopGlobalQuerys +
                ", mtopGlobalABTestParams=" + mtopGlobalABTestParams +
                ", loadPropertyFlag=" + loadPropertyFlag +
                ", callFactory=" + callFactory +
                ", filterManager=" + filterManager +
                ", mtopDomain='" + mtopDomain + '\'' +
                '}';
    }

}
