/*
 * Abstract base for the analytics backend, with a lazily created singleton whose concrete class
 * depends on the configured cluster type. It holds session context set through init and the
 * setters: access key, versions, utdid, and game and session ids. From that context it builds the
 * common parameters added to each event. Record, request and chain ids are each built as utdid
 * plus a formatted timestamp plus a counter or random suffix. Before init, ids still work but
 * start with "unknown", and global args may contain nulls. clearCache wipes only the game-session
 * fields.
 */
package com.alibaba.cloudgame.base.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.RestrictTo;

import com.alibaba.cloudgame.base.analytics.impl.alicloud.AlicloudAnalyticsService;
import com.alibaba.cloudgame.base.analytics.impl.sls.SlsAnalyticsService;
import com.alibaba.cloudgame.base.global.CGConfig;
import com.alibaba.cloudgame.base.utils.NetworkUtils;
import com.alibaba.cloudgame.service.CloudGameService;
import com.alibaba.cloudgame.service.protocol.CGHttpRequestProtocol;
import com.ut.device.UTDevice;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class CGAnalyticsService {
    /**
     * 全链路事件属于各个阶段:
     * 0：初始化阶段
     * 10：游戏阶段
     * 20：区域玩家映射阶段
     */
    public static final String CHAIN_TYPE_INIT = "0";
    public static final String CHAIN_TYPE_GAMING = "10";
    public static final String CHAIN_TYPE_REGION = "20";

    /**
     * 17 digits running from year down to milliseconds, so ids built from it sort by time within
     * one utdid.
     */
    public static final String CONST_TIME_STAMP_FORMAT = "yyyyMMddHHmmssSSS";//时间戳格式

    /**
     * 指定为volatile，确保多线程环境下对单例的获取没有问题
     */
    public volatile static CGAnalyticsService mCGAnalyticsService;

    public Context mContext;
    public String mUtdid = "unknown";
    public String mAccessKey;
    public String mSdkVersion = "unknown";//相当于就是sdkVersion
    public String mAppVersion = "unknown";
    public String mPluginVersion = "unknown";
    public SimpleDateFormat mSimpleDateFormat;
    /**
     * Starts at -1 because getGenerateRecordId increments before use, so the first record id ends
     * in 0.
     */
    public int mRecordIdIndex = -1;
    /**
     * A plain HashMap, so concurrent putChainId calls need outside coordination.
     */
    public Map<String, String> mChainIdMap = new HashMap<>();
    public InitListener mOnInitListener;
    /**
     * getAndIncrement returns the value before incrementing, so the first request id ends in 1.
     */
    public final AtomicInteger mRequestIdIndexAtomicInteger = new AtomicInteger(1);

    /**
     * 业务ID
     */
    public String mBizId;

    public String mISV;
    /**
     * 游戏ID
     */
    public String mGameId;
    public String mGuid;
    public String mUserId;

    public String mGameType;
    public String mGameVersionId;
    /**
     * Android容器ID
     */
    public String mContainerId;
    public String mInstanceId;
    public String mGameISV;

    public String mVmId;

    public long mTimestampOffset;

    /**
     * nextInt(9000) yields 0 to 8999, and adding 1000 gives 1000 to 9999, so the result is always
     * four digits.
     */
    private String get4RandomNum() {
        Random random = new Random();
        int randomNum = random.nextInt(9000) + 1000;
        return String.valueOf(randomNum);
    }

    private String getAppVersion(Context context, String defaultValue) {
        try {
            if (context == null) {
                return defaultValue;
            }
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                return defaultValue;
            }
            String packageName = context.getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                // A null versionName goes through String.valueOf(Object) and becomes the text
                // "null", not defaultValue.
                String versionName = packageInfo.versionName;
                return String.valueOf(versionName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Double-checked locking on the volatile field creates exactly one instance.
     * SELF_BUILT_CLUSTER and CLUSTER_VERSION_2 get the SLS backend, and every other cluster type
     * gets the Alicloud one. The choice is fixed once made, so later config changes have no effect
     * on it.
     */
    public static CGAnalyticsService getInstance() {
        if (mCGAnalyticsService == null) {
            synchronized (CGAnalyticsService.class) {
                if (mCGAnalyticsService == null) {
                    switch (CGConfig.getInstance().getServiceClusterType()) {
                        case SELF_BUILT_CLUSTER:
                        case CLUSTER_VERSION_2:
                            mCGAnalyticsService = new SlsAnalyticsService();
                            break;
                        default:
                            mCGAnalyticsService = new AlicloudAnalyticsService();
                            break;
                    }
                }
            }
        }
        return mCGAnalyticsService;
    }

    /**
     * 初始化日志服务
     */
    public void init(Context context, String accessKey, String bizId, String sdkVersion, String pluginVersion, InitListener listener) {
        mContext = context;
        mAccessKey = accessKey;
        mSdkVersion = sdkVersion;
        mUtdid = UTDevice.getUtdid(context);
        mBizId = bizId;
        mPluginVersion = pluginVersion;
        mAppVersion = getAppVersion(context, "unknown");
        // Replaces any formatter created lazily by getTimeStampFormatTimeString before init ran.
        mSimpleDateFormat = new SimpleDateFormat(CONST_TIME_STAMP_FORMAT, Locale.CHINA);
        mOnInitListener = listener;
    }

    public abstract void commitEvent(String eventId, String eventVersion, Map<String, Object> eventDetail);

    /**
     * Synchronized so two threads never get the same index. With utdid U and timestamp T,
     * successive calls give U+T+"0", then U+T+"1", and so on, and the index is never reset.
     */
    public synchronized String getGenerateRecordId() {
        mRecordIdIndex++;
        return mUtdid + getTimeStampFormatTimeString() + mRecordIdIndex;
    }

    /**
     * The AtomicInteger keeps the suffix unique without locking this method, while the timestamp
     * call itself stays synchronized.
     */
    public String getGenerateRequestId() {
        return mUtdid + getTimeStampFormatTimeString() + mRequestIdIndexAtomicInteger.getAndIncrement();
    }

    /**
     * 获取全局的公共参数
     */
    public Map<String, String> getGloabalNormalArgs() {
        // A new map on each call, so callers may change it freely. Values that were never set,
        // such as accessKey before init, are stored as null.
        Map<String, String> params = new HashMap<>();
        
        //add: 全局参数 sdkVersion、accessKey、appVersion、pluginVersion
        params.put("sdkVersion", mSdkVersion);
        params.put("accessKey", mAccessKey);
        params.put("appVersion", mAppVersion);
        params.put("pluginVersion", mPluginVersion);

        return params;
    }

    /**
     * 获取上传的公共参数
     *
     * @param chainType 链路类型，用来区分出当前的事件属于哪一个链路
     */
    public Map<String, String> getNormalArgs(String chainType) {
        // Each call uses up a new record id, so calling it twice for one event produces two
        // different recordIds.
        Map<String, String> params = new HashMap<>();
        //add: 全局参数 sdkVersion、accessKey、appVersion、pluginVersion
        params.putAll(getGloabalNormalArgs());

        //add 全链路参数，使用chainId将一条链路的事件串联起来
        params.put("chainType", chainType);
        // Empty unless putChainId has been called for this chain type.
        params.put("chainId", getChainId(chainType));
        //add 请求id，使用recordId标识一条链路的一个事件
        params.put("recordId", getGenerateRecordId());

        // add 云游组网参数
        params.put("isv", mISV);
        // These are null before their setters run and empty strings after clearCache.
        params.put("gameId", mGameId);
        params.put("guid", mGuid);

        return params;
    }

    /**
     * Synchronized because SimpleDateFormat is not thread-safe. When a CGHttpRequestProtocol
     * service is registered, its corrected time is used; otherwise the device clock is used.
     */
    public synchronized String getTimeStampFormatTimeString() {
        if (mSimpleDateFormat == null) {
            mSimpleDateFormat = new SimpleDateFormat(CONST_TIME_STAMP_FORMAT, Locale.CHINA);
        }
        CGHttpRequestProtocol cgHttpRequestProtocol = CloudGameService.getService(CGHttpRequestProtocol.class);
        if (cgHttpRequestProtocol != null)
            return mSimpleDateFormat.format(cgHttpRequestProtocol.getCorrectionTimeMillis());
        return mSimpleDateFormat.format(System.currentTimeMillis());
    }


    /**
     * Any chain type without a stored id gets an empty string rather than null.
     */
    public String getChainId(String chainType) {
        if (!mChainIdMap.isEmpty() && mChainIdMap.containsKey(chainType)) {
            return mChainIdMap.get(chainType);
        }
        return "";
    }

    public void setUtdid(String utdid) {
        this.mUtdid = utdid;
    }

    public void setGuid(String guid) {
        mGuid = guid;
    }

    public void setISV(String isv) {
        mISV = isv;
    }

    public void setGameISV(String gameISV) {
        mGameISV = gameISV;
    }

    public void setGameId(String gameId) {
        this.mGameId = gameId;
    }

    public void setUserId(String user) {
        this.mUserId = user;
    }

    public void setGameType(String gameType) {
        this.mGameType = gameType;
    }

    public void setGameVersionId(String gameVersionId) {
        this.mGameVersionId = gameVersionId;
    }

    public void setContainerId(String containerId) {
        this.mContainerId = containerId;
    }

    public void setInstanceId(String instanceId) {
        this.mInstanceId = instanceId;
    }

    public void setTimestampOffset(long timestampOffset) {
        this.mTimestampOffset = timestampOffset;
    }

    public void setBizId(String bizId) {
        this.mBizId = bizId;
    }

    public void setSdkVersion(String sdkVersion) {
        this.mSdkVersion = sdkVersion;
    }

    public void setVmId(String vmId) {
        this.mVmId = vmId;
    }

    /**
     * 在同一个阶段生成新的chainId
     */
    public void putChainId(String chainType) {
        // Builds utdid plus timestamp plus four random digits, replacing any earlier id for this
        // chain type.
        mChainIdMap.put(chainType, mUtdid + getTimeStampFormatTimeString() + get4RandomNum());
    }

    /**
     * 保存指定的chainId，chainId为空时生成新的chainId
     */
    public void putChainId(String chainType, String chainId) {
        // Both null and empty chain ids fall back to generating a fresh id.
        if (TextUtils.isEmpty(chainId)){
            putChainId(chainType);
            return ;
        }

        mChainIdMap.put(chainType, chainId);
    }

    public String getUserId() {
        return mUserId;
    }


    public long getTimestampOffset() {
        return mTimestampOffset;
    }

    /**
     * 清理缓存信息
     */
    public void clearCache() {
        // Chain ids, user id, biz id, access key and utdid are kept, so a new game session
        // continues the existing chains.
        mGuid = "";
        mGameId = "";
        mGameISV = "";
        mGameType = "";
        mGameVersionId = "";
        mContainerId = "";
        mInstanceId = "";
        mISV = "";
        mVmId = "";
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public boolean isNetworkConnectedWithoutPing() {
        // Returns true when no context is set, for example before init, so callers then treat the
        // network as connected.
        return mContext == null || NetworkUtils.isNetworkConnectedWithoutPing(mContext);
    }

    public interface InitListener {
        void onSuccess();

        void onFailure(int code, String message);
    }
}
