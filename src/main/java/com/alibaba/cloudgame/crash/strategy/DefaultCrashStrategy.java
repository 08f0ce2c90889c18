/*
 * Holds the crash reporting policy: whether reporting is on, which report level to use, and which
 * stack substrings mark a Java crash as relevant. The policy comes from JSON saved under the
 * crash_remote_config preference. The constructor reloads the saved copy, and updateCrashConfig
 * both persists new JSON and applies whichever keys it contains. With no saved config, reporting
 * starts disabled at SEND_ALL. filterJavaCrash tests a crash's stack against the Java filters and
 * records the first hit on the crash.
 */
package com.alibaba.cloudgame.crash.strategy;

import android.text.TextUtils;

import com.alibaba.cloudgame.base.utils.LogUtil;
import com.alibaba.cloudgame.base.utils.StorageTools;
import com.alibaba.cloudgame.crash.info.CrashInfo;
import com.alibaba.cloudgame.crash.CrashContext;
import com.alibaba.cloudgame.crash.config.CrashReportConfig;
import com.alibaba.cloudgame.crash.sender.AcgCrashSenderType;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class DefaultCrashStrategy implements CrashStrategy {

    public String TAG = "AcgCrashDefaultStrategy";

    public static final String KEY_ENABLE_CRASH_REPORT = "enableCrashReport";
    public static final String KEY_CRASH_REPORT_LEVEL = "crashReportLevel";
    public static final String KEY_JAVA_CRASH_FILTER = "javaCrashFilter";
    public static final String KEY_NATIVE_CRASH_FILTER = "nativeCrashFilter";


    /**
     * Default package prefixes. A Java crash counts when its stack contains any of them as a plain
     * substring.
     */
    public String[] javaCrashFilters = new String[]{"com.alibaba.cloudgame",
            "com.calbetra.agileplugin", "anet.channel", "anetwork.channel", "com.taobao.accs"
            , "com.taobao.downloader", "com.taobao.tlog", "com.ut.device", "com.google.protobuf"
            , "com.alicloudgame.engine", "de.tavendo.autobahn", "org.appspot.apprtc"
            , "org.webrtc", "com.google.gson"};

    /**
     * Native library names. They are stored and can be replaced, but filterJavaCrash never reads
     * them.
     */
    public String[] nativeCrashFilters = new String[]{"libcg.so", "libtnet-3.1.14.so"
            , "libsls_producer.so", "libquiking.so", "libquikjs-android.so"};

    public CrashContext context;
    public AcgCrashSenderType reportLevel;
    public boolean enabled;

    public DefaultCrashStrategy(CrashContext context) {
        this.context = context;
        String crashConfig = StorageTools
                .getPreference(this.context.getContext(), "crash_remote_config");
        // On this path enabled stays false and the static CrashReportConfig.reportEnabled is left
        // untouched.
        if (TextUtils.isEmpty(crashConfig)) {
            this.reportLevel = AcgCrashSenderType.SEND_ALL;
            this.enabled = false;
        } else {
            // Saved config goes through updateCrashConfig, which writes the same string back
            // before parsing it. Keys missing from it leave the field defaults in place: enabled
            // false and reportLevel null.
            updateCrashConfig(crashConfig);
        }
    }


    @Override
    public void setJavaCrashFilter(String[] javaCrashFilters) {
        // Replaces the array reference as given, without copying it.
        this.javaCrashFilters = javaCrashFilters;
    }

    @Override
    public void setNativeCrashFilter(String[] nativeCrashFilters) {
        this.nativeCrashFilters = nativeCrashFilters;
    }

    @Override
    public boolean filterJavaCrash(CrashInfo crashInfo) {
        boolean ret = false;
        if (crashInfo == null) {
            return ret;
        }
        // A null crash or an empty stack never matches.
        final String crashStack = crashInfo.getCrashStack();
        if (TextUtils.isEmpty(crashStack)) {
            return ret;
        }
        final String crashType = crashInfo.getCrashType();
        // Only TYPE_JAVA crashes are checked; other types return false. Example: a stack holding
        // "org.webrtc.PeerConnection" matches "org.webrtc", and only the first match in array
        // order is recorded.
        switch (crashType) {
            case CrashInfo.TYPE_JAVA:
                for (String filter : javaCrashFilters) {
                    if (crashStack.contains(filter)) {
                        crashInfo.setMatchedFilter(filter);
                        ret = true;
                        break;
                    }
                }
                break;
        }

        return ret;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public AcgCrashSenderType getReportLevel() {
        return this.reportLevel;
    }

    @Override
    public void updateCrashConfig(String configJson) {
        // Empty input returns before anything is saved, so the stored config is kept.
        if (TextUtils.isEmpty(configJson)) {
            return;
        }
        LogUtil.e(TAG, "configJson : " + configJson);
        // The raw JSON is saved before parsing, so even text that yields no object is stored and
        // read again at the next construction.
        StorageTools.savePreference(this.context.getContext(), "crash_remote_config"
                , configJson);
        final JSONObject config = JSON.parseObject(configJson);
        if (config == null) {
            return;
        }
        if (config.containsKey(KEY_ENABLE_CRASH_REPORT)) {
            this.enabled = config.getBoolean(KEY_ENABLE_CRASH_REPORT);
            // Also mirrored into the static flag so code outside this instance can see it.
            CrashReportConfig.reportEnabled = this.enabled;
            LogUtil.e(TAG, KEY_ENABLE_CRASH_REPORT + " : " + CrashReportConfig.reportEnabled);
        }
        if (config.containsKey(KEY_CRASH_REPORT_LEVEL)) {
            // Levels 0, 1 and 2 map to SEND_ALL, SEND_STACK and SEND_CRASH_EVENT. Any other number
            // leaves the previous level unchanged, though it is still logged.
            final int level = config.getIntValue(KEY_CRASH_REPORT_LEVEL);
            switch (level) {
                case 0:
                    this.reportLevel = AcgCrashSenderType.SEND_ALL;
                    break;
                case 1:
                    this.reportLevel = AcgCrashSenderType.SEND_STACK;
                    break;
                case 2:
                    this.reportLevel = AcgCrashSenderType.SEND_CRASH_EVENT;
                    break;
            }
            LogUtil.e(TAG, "reportLevel : " + level);
        }


        if (config.containsKey(KEY_JAVA_CRASH_FILTER)) {
            final String javaFilter = config.getString(KEY_JAVA_CRASH_FILTER);
            LogUtil.e(TAG, KEY_JAVA_CRASH_FILTER + " : " + javaFilter);
            // The split is on commas with no trimming: "a, b" gives "a" and " b", so the second
            // filter needs the leading space in the stack to match.
            setJavaCrashFilter(javaFilter.split(","));
        }

        if (config.containsKey(KEY_NATIVE_CRASH_FILTER)) {
            final String nativeFilter = config.getString(KEY_NATIVE_CRASH_FILTER);
            LogUtil.e(TAG, KEY_NATIVE_CRASH_FILTER + " : " + nativeFilter);
            // Replaces the whole native list with the split values, in the same way as the Java
            // filters.
            setNativeCrashFilter(nativeFilter.split(","));
        }
    }
}
