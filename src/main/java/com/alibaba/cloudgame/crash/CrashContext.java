package com.alibaba.cloudgame.crash;

import android.content.Context;

/**
 * Who reports a crash: the app context, the SDK's access key and version, and the device id.
 */
public class CrashContext {
    private final Context context;
    private final String accessKey;
    private final String sdkVersion;
    private final String utdid;

    public CrashContext(Context context, String accessKey, String sdkVersion, String utdid) {
        this.context = context;
        this.accessKey = accessKey;
        this.sdkVersion = sdkVersion;
        this.utdid = utdid;
    }

    public Context getContext() {
        return context;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getUtdid() {
        return utdid;
    }
}
