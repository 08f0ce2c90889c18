/*
 * Gson fills yunxinAppKey from the answer's yunxin_app_key field, and the getter returns it as
 * read; it is null when the field is absent.
 */
package com.netease.android.cloudgame.plugin.export.data;

import com.google.gson.annotations.SerializedName;
import com.netease.android.cloudgame.network.SimpleHttp;

/**
 * The answer of /api/v2/live-room/@current/setting: the live room's settings.
 */
public class ResponseLiveSetting extends SimpleHttp.Response {
    @SerializedName("yunxin_app_key")
    public String yunxinAppKey;

    public String getYunxinAppKey() {
        return yunxinAppKey;
    }
}
