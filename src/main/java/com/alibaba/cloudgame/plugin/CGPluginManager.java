/*
 * Keeps a process-wide singleton that registers seven default plugins, installs each one through
 * PluginManager and tracks whether the plugins the SDK depends on are ready, telling the host
 * through PluginCallBack and the lifecycle listener. Building the singleton restores a same-day
 * DNS answer from SharedPreferences and sets up the plugin host once. It then replaces the static
 * Downloader hooks so that downloads first fetch a DNS answer when none is cached, and finally
 * loads every plugin that isn't ready. Install listeners report each outcome, retry failures while
 * the plugin's data object allows it, and feed onPluginsFinished, which sends the all-ready or
 * failed broadcasts and cancels the start timeout armed by startTimeout. A connectivity receiver
 * reloads unready plugins on each connected event after the first one.
 */
package com.alibaba.cloudgame.plugin;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.cloudgame.AgilePluginReporter;
import com.alibaba.cloudgame.base.analytics.CGAnalyticsService;
import com.alibaba.cloudgame.base.utils.LogUtil;
import com.alibaba.cloudgame.common.AppInfoUtil;
import com.alibaba.cloudgame.paassdk.BuildConstants;
import com.alibaba.cloudgame.plugin.download.DownloaderHelper;
import com.alibaba.cloudgame.plugin.httpclient.CGHttpClient;
import com.alibaba.cloudgame.plugin.httpclient.HttpCallbacks;
import com.alibaba.cloudgame.plugin.httpclient.HttpResult;
import com.alibaba.cloudgame.plugin.network.DnsItem;
import com.alibaba.cloudgame.plugin.network.DnsResponse;
import com.alibaba.cloudgame.plugin.network.ErrorResponse;
import com.alibaba.cloudgame.service.CGTaskExecutorsService;
import com.alibaba.cloudgame.service.CloudGameService;
import com.alibaba.cloudgame.service.event.CGGameEventUtil;
import com.alibaba.cloudgame.service.protocol.CGPaaSListenerProtocol;
import com.alibaba.cloudgame.service.protocol.CGPluginManagerProtocol;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calbetra.agileplugin.entity.InstallStep;
import com.calbetra.agileplugin.exception.AgilePluginException;
import com.calbetra.agileplugin.proxy.ServiceIntercept;
import com.calbetra.agileplugin.redirect.HostRedirect;
import com.calbetra.agileplugin.utils.ServiceChecker;
import com.ut.device.UTDevice;

import app.plugin.core.PluginManager;
import app.plugin.core.PluginInstaller;
import app.plugin.core.InitListener;
import app.net.download.HttpClient;
import app.net.download.HttpResponse;
import app.update.UpdateListener;
import app.plugin.start.DynamicProxyManager;
import app.plugin.util.ProcessUtils;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Locale;

import app.plugin.util2.CommonUtils;
import app.plugin.launch.ErrorInfo;
import app.plugin.launch.InstallProgress;
import app.net.download.Downloader;
import app.net.download.FileDownloader;
import app.update.PluginHolder;

/**
 * 插件初始化管理类
 */
public class CGPluginManager implements CGPluginManagerProtocol {
    public static final String TAG = "CGPluginManager";
    /**
     * Same string as the framework's connectivity broadcast action; used both to build the
     * receiver's IntentFilter and to check the action in onReceive.
     */
    public static final String CONNECTIVITY_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * The TYPE_ values label what triggered a load; loadPlugin passes them through to each install
     * report as mLoadType.
     */
    public static final String TYPE_INIT = "type_init";
    public static final String TYPE_START = "type_start";
    public static final String TYPE_NETWORK_CHANGE = "type_network_change";
    public static final String TYPE_USER = "type_user";
    /**
     * Used both as the SharedPreferences file name and as the key under which the cached DNS
     * answer is stored as JSON.
     */
    public static final String DNS_PREF_KEY = "PLUGIN_DNS";
    /**
     * Ten seconds; also the fallback that setTimeoutMillis applies to values it rejects.
     */
    public static final int DEFAULT_TIMEOUT_MILLIS = 10000;
    public static final String EMAS_PLUGIN = "emas-plugin";
    public static final String WL_PLUGIN = "wl-plugin";
    public static final String GAMECORE_PLUGIN = "gamecore-plugin";
    public static final String JOYSTICK_PLUGIN = "joystick-plugin";
    public static final String ACGSE_PLUGIN = "acgse-plugin";
    public static final String SCENE_PLUGIN = "com.alibaba.cloudgame.scene.plugin";
    public static final String BIZ_HELPER_PLUGIN = "com.alibaba.cloudgame.bizHelperPlugin";


    /**
     * Overwritten by every loadPlugin call and shared by all plugins, so the install times in
     * reports are measured from the most recent load start, not from the reporting plugin's own
     * start.
     */
    public long installStartTime;

    /**
     * Keyed by full plugin name; filled by registerPlugin and loadPlugin, and read by every
     * readiness check and by loadUnReadyPlugin.
     */
    public Map<String, CGPluginDataObj> pluginDataMap = new HashMap<>();//插件信息缓存池

    /**
     * Static so that getInstance can replace them on each call; the last caller's callback and
     * context win.
     */
    public static volatile PluginCallBack mPluginCallBack;
    public static volatile Context mContext;
    public static String mInitHandlerId;//lifecycle注册时传入的id

    /**
     * Reset at the start of every loadPlugin call; while it is true, onPluginsFinished also
     * ignores success calls.
     */
    public boolean failureReported = false;  // 是否已经回调过业务初始化-错误，避免重复回调
    /**
     * Only set in onInitFailure and nothing in this class clears it, so from then on
     * getDnsIpAfterFailure returns an empty IP for the rest of the process.
     */
    public boolean installFailed = false;  // 标记是否安装失败，如果安装失败则后续都走非dns即使安装成功了
    public NetWorkChangeReceiver networkReceiver;
    public DownloaderHelper pluginInstaller;
    /**
     * Null means there is no usable answer, and both downloader hooks fetch one before their first
     * request. The date check runs only in the constructor.
     */
    public DnsResponse dnsResponse;//解析dns信息，有效期为当天


    //插件初始化回调
    public interface PluginCallBack {
        /**
         * onReady is always delivered on the main thread; onError is called on whatever thread
         * reports the failure. Both are called only for dependent plugins.
         */
        void onReady(String pluginName);

        void onError(String pluginName);
    }

    /**
     * 获取单例并设置回调
     *
     * @param pluginCallBack 插件初始化回调接口
     * @param initHandlerId  sdk 生命周期管理 id
     */
    public static CGPluginManager getInstance(Context context, PluginCallBack pluginCallBack, String initHandlerId) {
        // Every call overwrites the static callback, context and handler id, even after the
        // singleton exists. The holder class is first touched at the return, after these
        // assignments, so the constructor's reads of mContext see the application context.
        mPluginCallBack = pluginCallBack;
        mContext = context.getApplicationContext();
        mInitHandlerId = initHandlerId;
        return InstanceHolder.instance;
    }

    /**
     * Lazy-holder idiom: the JVM initializes this class on first access, which creates the
     * singleton exactly once, with class initialization providing the thread safety.
     */
    public static class InstanceHolder {
        public static CGPluginManager instance = new CGPluginManager();
    }

    /**
     * Runs on the main looper and reacts only to the timeout message, which startTimeout posts and
     * cancelTimeout removes.
     */
    @SuppressLint("HandlerLeak")
    public Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == timeoutMsgWhat) {
                reportPluginNotLoaded();
            }
        }
    };

    private CGPluginManager() {
        // Restores the DNS answer saved by an earlier run and keeps it only when its stamped day
        // string equals today's, so an answer saved on any other day is dropped and fetched again
        // later.
        String value = getPreference(mContext, DNS_PREF_KEY);
        if (!TextUtils.isEmpty(value)) {
            try {
                dnsResponse = JSON.parseObject(value, DnsResponse.class);
                if (dnsResponse != null) {
                    if (!dnsResponse.mValidTime.equals(getCurrentDate())) {
                        dnsResponse = null;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Must exist before the file-downloader hook installed by initPluginEnvironment is used,
        // since every download from that hook goes through it.
        pluginInstaller = new DownloaderHelper(mContext);
        // Registration has to come before initPluginEnvironment, which ends with loadUnReadyPlugin
        // walking pluginDataMap; with an empty map nothing would be loaded.
        registerDefaultPlugins();
        initPluginEnvironment();
        // Registered last, on the application context; the receiver reaches this manager only
        // through a weak reference.
        networkReceiver = new NetWorkChangeReceiver(this);
        IntentFilter networkFilter = new IntentFilter();
        networkFilter.addAction(CONNECTIVITY_ACTION);
        if (mContext != null) {
            mContext.registerReceiver(networkReceiver, networkFilter);
        }
    }

    //获取context
    public static Context getAppContext() {
        return mContext;
    }

    /**
     * 注册默认安装的插件信息
     */
    private void registerDefaultPlugins() {
        // The third argument marks not-dependent plugins, whose results don't feed
        // onPluginsFinished or PluginCallBack. The scene and biz-helper plugins are always
        // not-dependent, emas, gamecore and joystick always dependent, and wl and acgse depend on
        // build constants. The biz-helper exclude flag is the inverse of its include constant.
        registerPlugin(EMAS_PLUGIN, BuildConstants.EXCLUDE_EMAS_PLUGIN, false);
        registerPlugin(WL_PLUGIN, BuildConstants.EXCLUDE_WL_PLUGIN, BuildConstants.WL_PLUGIN_NOT_DEPENDENT);
        registerPlugin(GAMECORE_PLUGIN, BuildConstants.EXCLUDE_GAMECORE_PLUGIN, false);
        registerPlugin(JOYSTICK_PLUGIN, BuildConstants.EXCLUDE_JOYSTICK_PLUGIN, false);
        registerPlugin(ACGSE_PLUGIN, BuildConstants.EXCLUDE_ACGSE_PLUGIN, BuildConstants.ACGSE_PLUGIN_NOT_DEPENDENT);
        registerPlugin(SCENE_PLUGIN, BuildConstants.EXCLUDE_SCENE_PLUGIN, true);
        registerPlugin(BIZ_HELPER_PLUGIN, !BuildConstants.INCLUDE_BIZ_HELPER_PLUGIN, true);

    }

    /**
     * 注册单个插件信息，如果已存在会忽略
     *
     * @param pluginName       插件完整名称
     * @param isExcludePlugin  是否为排除插件
     * @param isNotNeedPlugin  是否为非依赖插件
     */
    private void registerPlugin(String pluginName, boolean isExcludePlugin, boolean isNotNeedPlugin) {
        // An existing non-null entry wins, so registering again never resets a tracked plugin's
        // ready flag, listeners or counter; a key mapped to null is replaced.
        if (pluginDataMap.containsKey(pluginName) && pluginDataMap.get(pluginName) != null) {
            return;
        }
        CGPluginDataObj dataObj = new CGPluginDataObj();
        dataObj.mPluginName = pluginName;
        dataObj.mExcludePlugin = isExcludePlugin;
        dataObj.mNotDependentPlugin = isNotNeedPlugin;
        pluginDataMap.put(pluginName, dataObj);
    }

    /**
     * Forwards update results for one plugin to the monitor with the update flag set, which makes
     * reportMonitor skip AgilePluginReporter for them. Results whose kind is 0 are dropped.
     */
    public class PluginUpdateListener implements UpdateListener {
        public String mPluginName;

        public PluginUpdateListener(String pluginName) {
            this.mPluginName = pluginName;
        }

        @Override
        public void onSuccess(ErrorInfo info) {
            if (info.kind == 0) {
                return;
            }
            CGPluginDataObj pluginObj = pluginDataMap.get(mPluginName);
            reportUpdateSuccess(info, pluginObj, true);
        }

        @Override
        public void onFailure(ErrorInfo info) {
            if (info.kind == 0) {
                return;
            }
            CGPluginDataObj pluginObj = pluginDataMap.get(mPluginName);
            reportUpdateFailure(info, pluginObj, true);
        }
    }

    /**
     * 执行插件下载安装
     */
    public void loadPlugin(final String pluginName, final String loadType) {
        // Cleared so that a new load can report failure again even after an earlier load already
        // did.
        failureReported = false;
        CGPluginDataObj pluginObj = pluginDataMap.get(pluginName);
        // A name that was never registered gets a new entry carrying only its name.
        if (pluginObj == null) {
            pluginDataMap.put(pluginName, createDataObj(pluginName));
        } else {
            // For a plugin loaded before, the listeners from the previous call are first removed
            // from PluginManager, so the earlier install's callbacks don't fire as well for this
            // one.
            InitListener initListener = pluginObj.mPluginInitListener;
            PluginManager.getInstance().removeInitListener(pluginName, initListener);
            PluginManager agilePluginManager = PluginManager.getInstance();
            UpdateListener updateListener = pluginObj.mPluginUpdateListener;
            // 移除该插件已注册的更新监听
            synchronized (agilePluginManager.updateListeners) {
                if (agilePluginManager.updateListeners.containsKey(pluginName)) {
                    ArrayList<UpdateListener> updateListeners = agilePluginManager.updateListeners.get(pluginName);
                    if (updateListeners != null) {
                        updateListeners.remove(updateListener);
                    }
                }
            }
            // The attempt counter starts again at 1 for this load; onInitFailure raises it on each
            // retry, and the reports carry it.
            pluginObj.mCurrentInstallCount = 1;
        }
        // Read again so that an entry just created above is also covered.
        final CGPluginDataObj dataObj = pluginDataMap.get(pluginName);
        installStartTime = System.currentTimeMillis();
        InitListener initListener = new InitListener() {
            @Override
            public void onInitSuccess(InstallProgress installProgress) {
                // The ready flag is set before onPluginsFinished runs, so that call already counts
                // this plugin as ready.
                markPluginReady(pluginName);
                reportInstallSuccess(installProgress, dataObj, loadType);
                // Not-dependent plugins stop here after reporting: they affect neither the
                // all-ready check nor the host callback.
                if (!dataObj.mNotDependentPlugin) {
                    onPluginsFinished(true);
                    if (mPluginCallBack != null) {
                        // If the install finishes on another thread, onReady is posted to the main
                        // looper instead of being called directly.
                        boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();
                        Log.e(TAG, "isMainThread:" + isMainThread);
                        if (isMainThread) {
                            mPluginCallBack.onReady(pluginName);
                        } else {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mPluginCallBack.onReady(pluginName);
                                }
                            });
                        }
                    }
                }

            }

            @Override
            public void onInitSuspend(InstallProgress installProgress) {
                // A suspended install is only reported as a failure; it doesn't set installFailed,
                // retry or notify anyone.
                reportInstallFailure(installProgress, dataObj, loadType);
            }

            @Override
            public void onInitFailure(InstallProgress installProgress) {
                reportInstallFailure(installProgress, dataObj, loadType);
                // Set before any retry, so the retry's HTTP requests already go out without a DNS
                // IP.
                installFailed = true;
                // needTryAgain decides whether to retry. The retry reuses this same listener
                // (this) and the plugin's stored update listener, falling back to a new one if
                // none is stored.
                if (dataObj.needTryAgain()) {
                    dataObj.mCurrentInstallCount++;
                    PluginManager.getInstance().installOrDefer(pluginName, InstallStep.INSTALL_APPLICATION, this, dataObj.mPluginUpdateListener == null ? new PluginUpdateListener(pluginName) : dataObj.mPluginUpdateListener);
                } else {
                    // Only when no retry is left does a dependent plugin mark the whole start as
                    // failed.
                    if (!dataObj.mNotDependentPlugin) {
                        onPluginsFinished(false);
                    }
                }
                // onError fires on every failure of a dependent plugin, including those followed
                // by a retry, so a host may see onError and later onReady for the same name.
                if (!dataObj.mNotDependentPlugin && mPluginCallBack != null) {
                    mPluginCallBack.onError(pluginName);
                }
            }
        };
        // Both listeners are stored before the install starts, so that the next loadPlugin for
        // this name can find and remove them.
        PluginUpdateListener pluginUpdateListener = new PluginUpdateListener(pluginName);
        setUpdateListener(pluginName, pluginUpdateListener);
        setInitListener(pluginName, initListener);
        PluginManager.getInstance().installOrDefer(pluginName, InstallStep.INSTALL_APPLICATION, initListener, pluginUpdateListener);
        AgilePluginReporter.reportPluginStart(pluginName);
    }

    /**
     * Does nothing when the plugin has no entry; loadPlugin always creates one beforehand.
     */
    private void setInitListener(String pluginName, InitListener initListener) {
        if (pluginDataMap == null) {
            return;
        }
        CGPluginDataObj pluginDataObj = pluginDataMap.get(pluginName);
        if (pluginDataObj == null) {
            return;
        }
        pluginDataObj.mPluginInitListener = initListener;
    }

    private void setUpdateListener(String pluginName, UpdateListener updateListener) {
        if (pluginDataMap == null) {
            return;
        }
        CGPluginDataObj pluginDataObj = pluginDataMap.get(pluginName);
        if (pluginDataObj == null) {
            return;
        }
        pluginDataObj.mPluginUpdateListener = updateListener;
    }


    /**
     * Sets the raw ready field that isMobilePluginReady and isPluginSuccessByIsv read; unknown
     * names are ignored.
     */
    private void markPluginReady(String pluginName) {
        if (pluginDataMap == null) {
            return;
        }
        CGPluginDataObj pluginDataObj = pluginDataMap.get(pluginName);
        if (pluginDataObj == null) {
            return;
        }
        pluginDataObj.mIsPluginReady = true;
    }

    private CGPluginDataObj createDataObj(String pluginName) {
        CGPluginDataObj obj = new CGPluginDataObj();
        obj.mPluginName = pluginName;
        return obj;
    }

    /**
     * 仅供内部使用. 手动更新插件设备信息
     */
    private void initRequestParams() {
        // Publishes device parameters through the static PluginHolder.requestParams;
        // reqUpdateProperty holds buildDeviceInfo's JSON as a string. The assignment comes last,
        // so an exception leaves the previous value in place.
        try {
            HashMap<String, String> versions = new HashMap<String, String>();
            String utdid = UTDevice.getUtdid(mContext);
            versions.put("utdid", utdid);
            versions.put("appVersion", AppInfoUtil.getAppVersion(mContext));
            versions.put("reqUpdateProperty", buildDeviceInfo(mContext).toString());
            PluginHolder.requestParams = versions;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 插件初始化
     */
    private void initPluginEnvironment() {
        if (mContext instanceof Application) {
            HostRedirect.init((Application) mContext);
        }
        ClassLoader classLoader = mContext.getClassLoader();
        PluginManager agilePluginManager = PluginManager.getInstance();
        Application application = (Application) mContext;
        // PluginManager is a process-wide singleton; when its application is already set, host
        // setup is skipped and only the downloader hooks and loading below run.
        if (agilePluginManager.application != null) {
            Log.e(CommonUtils.formatTag("init"), "had init plugin info...");
        } else {
            HostRedirect.init(application);
            Log.e(CommonUtils.formatTag("init"), "init plugin info, for " + ProcessUtils.getProcessName(application));
            agilePluginManager.application = application;
            agilePluginManager.classLoader = classLoader;
            Log.e(CommonUtils.formatTag("init"), "add plugin info for application: " + application + ", classloader: " + classLoader);
            // A failure to load plugin infos is stored as lastError with code -300 instead of
            // being thrown, and ready is set to true either way.
            try {
                agilePluginManager.loadPlugins(CommonUtils.loadPluginInfos(application), application, classLoader);
            } catch (Exception e) {
                agilePluginManager.lastError = new AgilePluginException(-300, e);
            }
            agilePluginManager.ready = true;
            try {
                Application hostApplication = agilePluginManager.application;
                ClassLoader hostClassLoader = agilePluginManager.classLoader;
                if (hostClassLoader == null) {
                    hostClassLoader = hostApplication.getClassLoader();
                }
                // Service interception is installed only when the host class loader is the
                // top-level one that ServiceChecker finds.
                if (hostClassLoader == ServiceChecker.findTopLevelClassLoader(hostClassLoader)) {
                    CommonUtils.formatTag("hookService");
                    ServiceIntercept.intercept(hostClassLoader);
                }
                // 分别获取 meta-data、activities 以及 services/receivers/providers
                PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_META_DATA);
                PackageInfo activityInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_ACTIVITIES);
                PackageInfo componentInfo = application.getPackageManager().getPackageInfo(application.getPackageName(),
                        PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS);
                packageInfo.activities = activityInfo.activities;
                packageInfo.services = componentInfo.services;
                packageInfo.receivers = componentInfo.receivers;
                packageInfo.providers = componentInfo.providers;
                DynamicProxyManager.getInstance().loadPackage(agilePluginManager.application, packageInfo);
                Log.e(CommonUtils.formatTag("initPlugin"), "init dynamic plugin manager success!");
            } catch (Exception e) {
                Log.e(CommonUtils.formatTag("initPlugin"), "init dynamic plugin manager error: ", e);
            }
        }
        LogUtil.e(TAG, "release模式，close plugin debug model");
        // Replaces the static file downloader. With no DNS answer cached, it first requests one
        // and then downloads whether or not that request succeeds. The download itself always goes
        // through pluginInstaller, without an IP argument.
        Downloader.fileDownloader = new FileDownloader() {
            @Override
            public void downloadFile(final String url, final String fileName, final String savePath, final FileDownloader.FileListener listener) {
                if (dnsResponse == null) {
                    String dnsUrl = app.net.CGService.host("http://203.0.113.33") + "/ACCOUNT_ID/resolve?host=download.example,upgrade-a.example,upgrade-b.example";
                    CGHttpClient.request(dnsUrl, new HttpCallbacks.StringCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            parseResponse((String) result);
                        }

                        @Override
                        public void onFailure(int errCode, String errMsg) {
                            pluginInstaller.download(url, fileName, savePath, listener);
                        }

                        // Parses the answer, stamps it with today's date and saves it for later
                        // processes; parse errors are swallowed and the download still starts.
                        public void parseResponse(String result) {
                            try {
                                dnsResponse = JSON.parseObject(result, DnsResponse.class);
                                if (dnsResponse != null) {
                                    dnsResponse.mValidTime = getCurrentDate();
                                    // 写入preference
                                    if (getAppContext() != null) {
                                        savePreference(getAppContext(), DNS_PREF_KEY, JSON.toJSONString(dnsResponse));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            pluginInstaller.download(url, fileName, savePath, listener);
                        }
                    });
                } else {
                    pluginInstaller.download(url, fileName, savePath, listener);
                }
            }

            public int getPriority() {
                return 0;
            }
        };

        // Replaces the static HTTP client in the same way, but it passes an IP: empty when the DNS
        // request fails, otherwise whatever getDnsIpAfterFailure picks for the URL's host.
        Downloader.httpClient = new HttpClient() {
            @Override
            public void download(final String url, final Map<String, String> extraParams, final HttpClient.ResponseListener listener) {
                if (dnsResponse == null) {
                    String dnsUrl = app.net.CGService.host("http://203.0.113.33") + "/ACCOUNT_ID/resolve?host=download.example,upgrade-a.example,upgrade-b.example";
                    CGHttpClient.request(dnsUrl, new HttpCallbacks.StringCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            parseResponse((String) result);
                        }

                        @Override
                        public void onFailure(int errCode, String errMsg) {
                            sendHttpRequest(url, "", extraParams, listener);
                        }

                        public void parseResponse(String result) {
                            LogUtil.e("CGDownloaderHelper", "onResponse2 =" + result);
                            try {
                                dnsResponse = JSON.parseObject(result, DnsResponse.class);
                                if (dnsResponse != null) {
                                    dnsResponse.mValidTime = getCurrentDate();
                                    // 写入preference
                                    if (getAppContext() != null) {
                                        savePreference(getAppContext(), DNS_PREF_KEY, JSON.toJSONString(dnsResponse));
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The IP may still be empty here if the host isn't listed in the
                            // answer or an install has already failed.
                            sendHttpRequest(url, getDnsIpAfterFailure(url), extraParams, listener);
                        }
                    });
                } else {
                    // With a cached answer, no DNS request is made; the IP comes straight from the
                    // cache.
                    sendHttpRequest(url, getDnsIpAfterFailure(url), extraParams, listener);
                }
            }
        };
        initRequestParams();
        loadUnReadyPlugin(TYPE_INIT);
    }

    /**
     * Adapts CGHttpClient callbacks to the HttpClient listener: success wraps the body and content
     * length in HttpResponse, and failure wraps the code and message in ErrorResponse. Null or
     * empty extra params go through send, all others through sendWithParams.
     */
    private void sendHttpRequest(final String httpUrl, final String ip, final Map<String, String> extraParams, final HttpClient.ResponseListener listener) {
        if (extraParams == null || extraParams.isEmpty()) {
            CGHttpClient.send(httpUrl, ip, extraParams, new HttpCallbacks.ResponseCallback() {
                public void handleResponse(HttpResult response) {
                    // The content length is narrowed to int by the cast.
                    listener.onSuccess(new HttpResponse(response.body, (int) response.contentLength));
                }

                @Override
                public void onFailure(int errCode, String errMsg) {
                    listener.onError(new ErrorResponse(errCode, errMsg));
                }

                @Override
                public void onSuccess(Object result) {
                    handleResponse((HttpResult) result);
                }
            });
        } else {
            CGHttpClient.sendWithParams(httpUrl, ip, extraParams, new HttpCallbacks.ResponseCallback() {
                public void handleResponse(HttpResult response) {
                    listener.onSuccess(new HttpResponse(response.body, (int) response.contentLength));
                }

                @Override
                public void onFailure(int errCode, String errMsg) {
                    listener.onError(new ErrorResponse(errCode, errMsg));
                }

                @Override
                public void onSuccess(Object result) {
                    handleResponse((HttpResult) result);
                }
            });
        }
    }

    /**
     * 构建设备信息
     */
    private JSONObject buildDeviceInfo(Context context) {
        // Every value except utdid is URL-encoded with the one-argument URLEncoder.encode, which
        // uses the platform default charset. The package name is stored under two keys. An
        // exception stops the filling and returns whatever keys were set so far.
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("device_model", URLEncoder.encode(Build.MODEL));
            String utdid = UTDevice.getUtdid(mContext);
            deviceInfo.put("utdid", utdid);
            deviceInfo.put("app_package", URLEncoder.encode(context.getPackageName()));
            deviceInfo.put("package_name", URLEncoder.encode(context.getPackageName()));
            deviceInfo.put("version_code", URLEncoder.encode(String.valueOf(AppInfoUtil.getAppVersionCode(mContext))));
            deviceInfo.put("firmware", URLEncoder.encode(Build.VERSION.RELEASE));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceInfo;
    }

    /**
     * Called by dependent plugins' listeners: true after a success, false once retries are used
     * up. A failure notifies the lifecycle listener and monitor when an init handler id exists,
     * broadcasts 301050 only if startTimeout armed the timer, and cancels it; failureReported then
     * silences every later call until the next loadPlugin. A success refreshes the per-plugin
     * flags and, once isAllPluginReady holds, clears the download dir, broadcasts 301020, reports
     * an aggregate "Paas.All" entry and cancels the timeout.
     */
    private void onPluginsFinished(boolean result) {
        // 如果已回调过业务初始化-错误，则直接返回不再通知
        if (failureReported) {
            return;
        }
        // false 表示插件安装失败
        if (!result) {
            failureReported = true;  // 标记业务初始化状态-错误 已回调
            if (mInitHandlerId != null) {
                CGPaaSListenerProtocol lifecycleService = CloudGameService.getService(CGPaaSListenerProtocol.class);
                if (lifecycleService != null) {
                    lifecycleService.onListener(mInitHandlerId, "onError", "10", "103030", "sdk初始化失败");
                }
                HashMap<String, Object> args = new HashMap<>();
                args.put("level", "onError");
                CGGameEventUtil.reportMonitorEvent(CGAnalyticsService.CHAIN_TYPE_INIT,
                        "event", "broadCast", "10", null, "103030", "sdk初始化失败", args);
            }
            if (timeoutEnabled) {
                CGGameEventUtil.sendACGGameEventBroadcast(mContext, 30,
                        "301050", "远程游戏插件包加载失败-启动失败", CGAnalyticsService.CHAIN_TYPE_INIT);
            }
            cancelTimeout();
            return;
        }
        // The cached flags change only here, so they reflect the map as it was at the last
        // dependent success.
        CGPluginDataObj emasDataObj = pluginDataMap.get(EMAS_PLUGIN);
        if (emasDataObj != null) {
            emasPluginReady = emasDataObj.isPluginReady();
        }
        CGPluginDataObj wlDataObj = pluginDataMap.get(WL_PLUGIN);
        if (wlDataObj != null) {
            wlPluginReady = wlDataObj.isPluginReady();
        }
        CGPluginDataObj gamecoreDataObj = pluginDataMap.get(GAMECORE_PLUGIN);
        if (gamecoreDataObj != null) {
            gamecorePluginReady = gamecoreDataObj.isPluginReady();
        }
        CGPluginDataObj joystickDataObj = pluginDataMap.get(JOYSTICK_PLUGIN);
        if (joystickDataObj != null) {
            joystickPluginReady = joystickDataObj.isPluginReady();
        }
        CGPluginDataObj acgseDataObj = pluginDataMap.get(ACGSE_PLUGIN);
        if (acgseDataObj != null) {
            acgsePluginReady = acgseDataObj.isPluginReady();
        }
        CGPluginDataObj sceneDataObj = pluginDataMap.get(SCENE_PLUGIN);
        if (sceneDataObj != null) {
            scenePluginReady = sceneDataObj.isPluginReady();
        }
        // scenePluginReady is refreshed above, but this check doesn't include it.
        if (isAllPluginReady()) {
            if (this.pluginInstaller != null) {
                pluginInstaller.clearDownloadDir();
            }
            CGGameEventUtil.sendACGGameEventBroadcast(mContext, 30,
                    "301020", "远程游戏插件包加载成功", CGAnalyticsService.CHAIN_TYPE_INIT);
            CGPluginMonitorObj monitorObj = new CGPluginMonitorObj();
            monitorObj.mPluginName = "Paas.All";
            monitorObj.mIsInstallSuccess = true;
            // Measured from the most recent loadPlugin start, not from the first one.
            monitorObj.mInstallTime = System.currentTimeMillis() - installStartTime;
            AgilePluginReporter.reportPluginMonitor(monitorObj);
            cancelTimeout();
        }
    }

    /**
     * Runs only when the timeout message fires before a success or failure cancels it.
     */
    private void reportPluginNotLoaded() {
        LogUtil.e(TAG, "远程插件未初始化成功");
        CGGameEventUtil.sendACGGameEventBroadcast(mContext, 30,
                "301010", "远程游戏插件包未加载成功", CGAnalyticsService.CHAIN_TYPE_INIT);
    }

    /****************** ----- 业务 ------ ***** 初始化流程 ***************************************************/

    // sdk启动倒计时，用于判断sdk是否启动失败
    public final int timeoutMsgWhat = 99;
    /**
     * Delay used by startTimeout; changed only through setTimeoutMillis.
     */
    public int timeoutMillis = DEFAULT_TIMEOUT_MILLIS;
    /**
     * Set by startTimeout and never cleared in this class; it gates the failure broadcast in
     * onPluginsFinished.
     */
    public boolean timeoutEnabled;
    //全部插件状态
    public boolean emasPluginReady = false;
    /**
     * Like the other ready flags, written only by onPluginsFinished on success.
     */
    public boolean wlPluginReady = false;
    public boolean gamecorePluginReady = false;
    public boolean joystickPluginReady = false;
    public boolean acgsePluginReady = false;
    public boolean scenePluginReady = false;

    /**
     * Arms a one-shot timer. Pending messages are removed first, so repeated calls restart the
     * countdown instead of stacking. If nothing cancels it in time, reportPluginNotLoaded runs on
     * the main thread.
     */
    public void startTimeout() {
        timeoutEnabled = true;
        cancelTimeout();
        timeoutHandler.sendEmptyMessageDelayed(timeoutMsgWhat, timeoutMillis);
    }

    public void cancelTimeout() {
        // removeCallbacksAndMessages(null) clears everything queued on this handler, not only the
        // timeout message; in this class only the timeout uses the handler.
        if (timeoutHandler != null)
            timeoutHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Values under one second fall back to the default: 999 / 1000 is 0, so 999 gives 10000, while
     * 2500 / 1000 is 2, so 2500 is kept. Negative values also fall back, since -1500 / 1000 is -1.
     */
    public void setTimeoutMillis(int millis) {
        timeoutMillis = DEFAULT_TIMEOUT_MILLIS;
        if (millis / 1000 > 0) {
            timeoutMillis = millis;
        }
    }

    /**
     * Looks up the URL's host in the cached DNS answer and returns the first listed IP; the first
     * item whose host matches decides. It returns empty when the URL is malformed (the host stays
     * empty), no answer is cached, the host isn't listed, or the matching item has no IPs.
     */
    public String getDnsIp(String url) {
        String host = "";
        try {
            URL httpUrl = new URL(url);
            host = httpUrl.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (dnsResponse != null && dnsResponse.dns != null && !dnsResponse.dns.isEmpty()) {
            for (DnsItem dnsItem : dnsResponse.dns) {
                if (dnsItem.host.equals(host)) {
                    if (dnsItem.ips != null && !dnsItem.ips.isEmpty()) {
                        return dnsItem.ips.get(0);
                    }
                    return "";
                }
            }
        }
        return "";
    }

    /**
     * 如果安装失败了，则不再使用dns
     */
    public String getDnsIpAfterFailure(String url) {
        // An empty result makes the request go to CGHttpClient with no IP.
        if (installFailed) {
            return "";
        }
        return getDnsIp(url);
    }

    /**
     * Only cancels the start timeout.
     */
    public void destroy() {
        cancelTimeout();
    }

    /**
     * 判断依赖插件是否全部准备就绪
     */
    public boolean isAllPluginReady() {
        // Reads the cached flags, not pluginDataMap, so it stays false until onPluginsFinished has
        // copied a ready state for all five plugins.
        return emasPluginReady && wlPluginReady && gamecorePluginReady && joystickPluginReady && acgsePluginReady;
    }

    /**
     * 判断acgse是否准备就绪
     */
    public boolean isMobilePluginReady() {
        // An empty map gives false; otherwise the acgse entry must be present, not excluded and
        // ready.
        if (pluginDataMap == null || pluginDataMap.isEmpty()) {
            return false;
        }
        CGPluginDataObj dataObj = pluginDataMap.get(ACGSE_PLUGIN);
        if (dataObj != null && !dataObj.mExcludePlugin && dataObj.mIsPluginReady) {
            return true;
        }
        return false;
    }


    /**
     * Static, so it keeps no implicit outer reference; the manager is reached through a weak
     * reference and skipped once it has been collected. It records the transport and time of each
     * change and, from the second connected event on, asks the manager to reload unready plugins.
     */
    public static class NetWorkChangeReceiver extends BroadcastReceiver {
        /**
         * Only connected events count. The connectivity action is a sticky broadcast, so
         * registering for it delivers the current state at once, and that is the first event.
         */
        public long skippedEvents = 0;   // 注册后的第一次联网事件将被过滤
        public final WeakReference<CGPluginManager> managerRef;  // 弱引用持有管理类

        public NetWorkChangeReceiver(CGPluginManager manager) {
            managerRef = new WeakReference<CGPluginManager>(manager);
            mSimpleDateFormat = new SimpleDateFormat(CONST_TIME_STAMP_FORMAT, Locale.CHINA);
        }

        public static final String CONST_TIME_STAMP_FORMAT = "yyyyMMddHHmmssSSS";
        public SimpleDateFormat mSimpleDateFormat;
        /**
         * Field initializers run before the constructor body, while mSimpleDateFormat is still
         * null, so this one relies on getTimeFormat creating a formatter lazily.
         */
        public String lastAccessTime = getTimeFormat().format(System.currentTimeMillis());
        public String lastAccessType = "unknown";

        /**
         * Wi-Fi wins when both kinds are connected, and neither gives "unknown". It swaps in the
         * new type and time, then hands the old and new pairs to the shared executor, so the
         * global info is written off the receiver's thread.
         */
        private void recordNetworkState(boolean isWifi, boolean isCellular) {
            final String lastAccess = lastAccessType;
            final String lastTimeStamp = lastAccessTime;
            final String changedAccess =
                    isWifi ? String.valueOf(NetworkCapabilities.TRANSPORT_WIFI)
                            : (isCellular ? String.valueOf(NetworkCapabilities.TRANSPORT_CELLULAR)
                            : "unknown");
            lastAccessType = changedAccess;
            lastAccessTime = getTimeFormat().format(System.currentTimeMillis());
            //统计信息是1-wifi，0-蜂窝数据
            CGTaskExecutorsService.getInstance().submit(new NetworkAccessEvent(lastAccess, lastTimeStamp, lastAccessType, lastAccessTime));

        }

        private SimpleDateFormat getTimeFormat() {
            if (mSimpleDateFormat == null) {
                mSimpleDateFormat = new SimpleDateFormat(CONST_TIME_STAMP_FORMAT, Locale.CHINA);
            }
            return mSimpleDateFormat;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                if (intent.getAction().equals(CONNECTIVITY_ACTION)) {
                    CGGameEventUtil.submitNetworkAccessAction();
                    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    boolean isWifi = false;
                    boolean isCellular = false;
                    // Scans every network the system reports and flags each connected one by its
                    // legacy type; types other than mobile and Wi-Fi are ignored.
                    Network[] networks = connManager.getAllNetworks();
                    if (networks != null) {
                        for (Network network : networks) {
                            NetworkInfo networkInfo = connManager.getNetworkInfo(network);
                            if (networkInfo != null && networkInfo.isConnected()) {
                                int networkType = networkInfo.getType();
                                if (networkType == ConnectivityManager.TYPE_MOBILE) {
                                    isCellular = true;
                                } else if (networkType == ConnectivityManager.TYPE_WIFI) {
                                    isWifi = true;
                                }
                            }
                        }
                    }
                    // The state is recorded for every event, including disconnects and the skipped
                    // first connection.
                    recordNetworkState(isWifi, isCellular);
                    // Only connected events advance the skip counter or trigger a reload; a
                    // disconnect does neither.
                    if (isWifi || isCellular) {
                        if (skippedEvents < 1) {  // 跳过注册后的首次联网事件
                            skippedEvents++;
                            return;
                        } else {
                            CGPluginManager manager = managerRef.get();
                            if (manager != null) {
                                manager.loadUnReadyPlugin(TYPE_NETWORK_CHANGE);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the shared executor and stores the before-and-after transport pair under
         * monitor_access in the global info.
         */
        public static class NetworkAccessEvent implements Runnable {
            public String lastAccessType;
            public String lastAccessTypeTimestamp;
            public String changeAccessType;
            public String changeAccessTypeTimestamp;

            public NetworkAccessEvent(String lastAccessType, String lastAccessTypeTimestamp, String changeAccessType, String changeAccessTypeTimestamp) {
                this.lastAccessType = lastAccessType;
                this.lastAccessTypeTimestamp = lastAccessTypeTimestamp;
                this.changeAccessType = changeAccessType;
                this.changeAccessTypeTimestamp = changeAccessTypeTimestamp;
            }

            @Override
            public void run() {
                JSONObject object = new JSONObject();
                object.put("lastAccess", lastAccessType);
                object.put("lastAccessTimestamp",
                        lastAccessTypeTimestamp);
                object.put("changeAccess", changeAccessType);
                object.put("changeAccessTimestamp",
                        changeAccessTypeTimestamp);
                CGGameEventUtil.putCGGlobalInfo("monitor_access",
                        object);
            }
        }
    }

    /**
     * 检测插件是否可用，并尝试重新加载 (不建议调用)
     */
    public void retryIfNotReady(CGPluginDataObj dataObj, String loadType) {
        if (dataObj != null) {
            // Only not-dependent, non-excluded plugins that aren't ready are reloaded here;
            // dependent and excluded plugins are left alone.
            if (dataObj.mNotDependentPlugin && !dataObj.mExcludePlugin && !dataObj.mIsPluginReady) {
                LogUtil.e(TAG, "pluginName:" + dataObj.mPluginName + "  mIsPluginReady:" + dataObj.mIsPluginReady);
                loadPlugin(dataObj.mPluginName, loadType);//重试

            }
        }
    }

    /**
     * 检测尚未就绪的插件，并尝试重新加载
     */
    public void loadUnReadyPlugin(String loadType) {
        // With no registered plugins there is nothing to retry.
        if (pluginDataMap == null || pluginDataMap.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<String, CGPluginDataObj>> it = pluginDataMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, CGPluginDataObj> entry = it.next();
            if (entry != null) {
                CGPluginDataObj dataObj = entry.getValue();
                // Each entry first goes through retryIfNotReady; then, independently, loadPlugin
                // is called for it whenever isPluginReady returns false. loadPlugin on a known key
                // doesn't add to the map, so the iterator stays valid.
                retryIfNotReady(dataObj, loadType);
                if (dataObj != null) {
                    if (!dataObj.isPluginReady()) {
                        String key = entry.getKey();
                        loadPlugin(key, loadType);//重试
                    }
                }
            }
        }
    }

    /**
     * 按服务类型判断对应插件是否就绪
     */
    @Override
    public boolean isPluginSuccessByIsv(int serviceKey) {
        // Maps service keys to plugins: 1 and 5 to acgse, 9999 to biz-helper and 2 to wl. Any
        // other key, an empty map or a missing entry gives false. Cases 1, 5 and 9999 read the raw
        // ready field, while case 2 goes through isPluginReady().
        LogUtil.e(TAG, "isPluginSuccessByIsv " + serviceKey);
        if (pluginDataMap.isEmpty()) {
            return false;
        }
        switch (serviceKey) {
            case 1:
            case 5: {
                CGPluginDataObj acgsePluginDataObj = pluginDataMap.get(ACGSE_PLUGIN);
                if (acgsePluginDataObj == null) {
                    return false;
                } else {
                    LogUtil.e(TAG, "acgsePluginDataObj.mIsPluginReady:" + acgsePluginDataObj.mIsPluginReady);
                    return acgsePluginDataObj.mIsPluginReady;
                }
            }
            case 9999: {
                CGPluginDataObj bizHelperPluginDataObj = pluginDataMap.get(BIZ_HELPER_PLUGIN);
                if (bizHelperPluginDataObj == null) {
                    return false;
                } else {
                    LogUtil.e(TAG, "bizHelperPlugin Ready:" + bizHelperPluginDataObj.mIsPluginReady);
                    return bizHelperPluginDataObj.mIsPluginReady;
                }
            }
            case 2: {
                CGPluginDataObj wlPluginDataObj = pluginDataMap.get(WL_PLUGIN);
                if (wlPluginDataObj == null) {
                    return false;
                } else {
                    return wlPluginDataObj.isPluginReady();
                }
            }
        }
        return false;
    }

    /**
     * A null context is ignored. commit writes synchronously, so the value is on disk before this
     * returns, and the file is always the DNS_PREF_KEY file whatever the key.
     */
    public static void savePreference(Context context, String key, String value) {
        if (context != null) {
            context.getSharedPreferences(DNS_PREF_KEY, Context.MODE_PRIVATE).edit().putString(key, value).commit();
        }
    }

    /**
     * Returns empty for a null context, an empty key or a missing value; the constructor treats
     * empty as no cache.
     */
    public static String getPreference(Context context, String key) {
        if (context != null && !TextUtils.isEmpty(key)) {
            SharedPreferences preferences = context.getSharedPreferences(DNS_PREF_KEY, Context.MODE_PRIVATE);
            return preferences.getString(key, "");
        }
        return "";
    }

    /**
     * A new SimpleDateFormat is made per call, so no formatter instance is shared between threads.
     * Comparing these day strings is the whole DNS expiry check.
     */
    public static String getCurrentDate() {
        Date date = new Date(System.currentTimeMillis());
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }

    /**
     * Version code and name stay "0" when PluginManager has no installer for the name. The stack
     * trace is empty when the progress carries no exception, and the step name is set only when a
     * step is present.
     */
    private void reportInstallFailure(InstallProgress installProgress, CGPluginDataObj dataObj, String loadType) {
        int errorCode = installProgress.errorCode;
        PluginInstaller plugin = PluginManager.getInstance().getPlugin(dataObj.mPluginName);
        String pluginVersionCode = "0";
        String pluginVersionName = "0";
        if (plugin != null) {
            pluginVersionCode = plugin.getVersionCode();
            pluginVersionName = plugin.getVersionName();
        }
        Exception installException = installProgress.error;
        String errorException = installException != null ? Log.getStackTraceString(installException) : "";
        CGPluginMonitorObj monitorObj = new CGPluginMonitorObj();
        monitorObj.mPluginName = dataObj.mPluginName;
        monitorObj.mPluginVerCode = pluginVersionCode;
        monitorObj.mPluginVerName = pluginVersionName;
        monitorObj.mInstallTime = System.currentTimeMillis() - installStartTime;
        monitorObj.mIsInstallSuccess = false;
        monitorObj.mCurrentInstallCount = dataObj.mCurrentInstallCount;
        monitorObj.mTimeDetail = installProgress.describe();
        monitorObj.mErrorDetail = "";
        monitorObj.mErrorCode = String.valueOf(errorCode);
        monitorObj.mLoadType = loadType;
        monitorObj.mProcessName = AppInfoUtil.getProcessName(mContext);
        monitorObj.mErrorException = errorException;
        monitorObj.mNotDependentPlugin = dataObj.mNotDependentPlugin;
        InstallStep currentStep = installProgress.step;
        if (currentStep != null) {
            monitorObj.mCurrentStep = currentStep.name();
        }
        reportMonitor(monitorObj);
    }

    /**
     * Same record as a failure, but without error code, exception or step.
     */
    private void reportInstallSuccess(InstallProgress installProgress, CGPluginDataObj dataObj, String loadType) {
        PluginInstaller plugin = PluginManager.getInstance().getPlugin(dataObj.mPluginName);
        String pluginVersionCode = "0";
        String pluginVersionName = "0";
        if (plugin != null) {
            pluginVersionCode = plugin.getVersionCode();
            pluginVersionName = plugin.getVersionName();
        }
        CGPluginMonitorObj monitorObj = new CGPluginMonitorObj();
        monitorObj.mPluginName = dataObj.mPluginName;
        monitorObj.mPluginVerCode = pluginVersionCode;
        monitorObj.mPluginVerName = pluginVersionName;
        monitorObj.mInstallTime = System.currentTimeMillis() - installStartTime;
        monitorObj.mIsInstallSuccess = true;
        monitorObj.mCurrentInstallCount = dataObj.mCurrentInstallCount;
        monitorObj.mTimeDetail = installProgress.describe();
        monitorObj.mLoadType = loadType;
        monitorObj.mProcessName = AppInfoUtil.getProcessName(mContext);
        monitorObj.mNotDependentPlugin = dataObj.mNotDependentPlugin;
        reportMonitor(monitorObj);
    }

    /**
     * The update's from-version comes from info.message, its to-version from info.detail and its
     * code from info.code.
     */
    private void reportUpdateSuccess(ErrorInfo info, CGPluginDataObj dataObj, boolean updateType) {
        CGPluginMonitorObj monitorObj = new CGPluginMonitorObj();
        monitorObj.mPluginName = dataObj.mPluginName;
        monitorObj.mProcessName = AppInfoUtil.getProcessName(mContext);
        monitorObj.mNotDependentPlugin = dataObj.mNotDependentPlugin;
        monitorObj.mIsUpdateType = updateType;
        monitorObj.mIsUpdateSuccess = true;
        monitorObj.mUpdateFromVersion = info.message;
        monitorObj.mUpdateToVersion = info.detail;
        monitorObj.mUpdateErrorCode = String.valueOf(info.code);
        reportMonitor(monitorObj);
    }

    /**
     * Same fields as a successful update, plus the stack trace of info.cause.
     */
    private void reportUpdateFailure(ErrorInfo info, CGPluginDataObj dataObj, boolean updateType) {
        CGPluginMonitorObj monitorObj = new CGPluginMonitorObj();
        monitorObj.mPluginName = dataObj.mPluginName;
        monitorObj.mProcessName = AppInfoUtil.getProcessName(mContext);
        monitorObj.mNotDependentPlugin = dataObj.mNotDependentPlugin;
        monitorObj.mIsUpdateType = updateType;
        monitorObj.mIsUpdateSuccess = false;
        monitorObj.mUpdateFromVersion = info.message;
        monitorObj.mUpdateToVersion = info.detail;
        monitorObj.mUpdateErrorCode = String.valueOf(info.code);
        monitorObj.mErrorException = Log.getStackTraceString(info.cause);
        reportMonitor(monitorObj);
    }

    /**
     * Update reports go only to the event monitor, while install reports also reach
     * AgilePluginReporter. Exceptions are swallowed, so reporting can't break the install
     * callbacks that call it.
     */
    private void reportMonitor(CGPluginMonitorObj monitorObj) {
        try {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("_state", monitorObj.mIsInstallSuccess);
            CGGameEventUtil.reportMonitorEvent(CGAnalyticsService.CHAIN_TYPE_INIT, "init", "mtop", "loadPlugin", monitorObj, monitorObj.mPluginName, String.valueOf(monitorObj.mRemoteDownload), map);

            if (!monitorObj.mIsUpdateType) {
                AgilePluginReporter.reportPluginMonitor(monitorObj);
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
