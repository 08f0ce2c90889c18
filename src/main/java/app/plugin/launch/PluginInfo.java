/*
 * Carries a plugin's descriptive fields and converts them to and from JSON using the same key
 * names. fromJson gives every absent key a default and returns null on null, empty or unparsable
 * input. toJson leaves out empty string fields but always writes size and the four flags. After a
 * round trip, an omitted string comes back as its fromJson default.
 */
package app.plugin.launch;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

/**
 * Plugin Information
 *
 */
public class PluginInfo {

    public String name;
    public String md5;
    public long size;
    public String url;
    public String path;

    public String file;
    public String application;

    public String version;
    public boolean optStartUp;
    public boolean bundle;
    public boolean isThird;
    public boolean dynamicProxyEnable;

    /**
     * get plugin info from a json string
     *
     * @param json plugin info json string
     * @return the plugin info, or null if the json is empty or invalid
     */
    public static PluginInfo fromJson(String json) {
        if (json == null || "".equals(json)) {
            return null;
        }

        // The JSONObject constructor throws on malformed text; the catch logs it, and control
        // falls through to the null return.
        try {
            JSONObject pi = new JSONObject(json);
            PluginInfo info = new PluginInfo();

            info.name = pi.optString("name", "");
            info.md5 = pi.optString("md5", "");
            info.size = pi.optLong("size", 0l);
            info.url = pi.optString("url", "");
            info.path = pi.optString("path", "");

            info.file = pi.optString("file", "");
            info.application = pi.optString("application", "");

            // Only version defaults to "0"; every other string field defaults to empty.
            info.version = pi.optString("version", "0");
            info.optStartUp = pi.optBoolean("optStartUp", false);
            info.bundle = pi.optBoolean("bundle", false);
            info.isThird = pi.optBoolean("isThird", false);
            info.dynamicProxyEnable = pi.optBoolean("dynamicProxyEnable", false);

            return info;

        } catch (Exception e) {
            Log.e("APlugin", "init plugin info error: ", e);
        }

        return null;
    }

    public String toJson() {
        JSONObject pi = new JSONObject();

        try {
            // TextUtils.isEmpty treats null and "" alike, so unset and empty strings are both left
            // out of the output.
            if (!TextUtils.isEmpty(name)) {
                pi.put("name", name);
            }
            if (!TextUtils.isEmpty(md5)) {
                pi.put("md5", md5);
            }
            pi.put("size", size);
            if (!TextUtils.isEmpty(url)) {
                pi.put("url", url);
            }
            if (!TextUtils.isEmpty(path)) {
                pi.put("path", path);
            }
            if (!TextUtils.isEmpty(file)) {
                pi.put("file", file);
            }
            if (!TextUtils.isEmpty(application)) {
                pi.put("application", application);
            }
            if (!TextUtils.isEmpty(version)) {
                pi.put("version", version);
            }
            pi.put("optStartUp", optStartUp);
            pi.put("bundle", bundle);
            pi.put("isThird", isThird);
            pi.put("dynamicProxyEnable", dynamicProxyEnable);
        } catch (Exception e) {
            Log.e("APlugin", "to json string error: ", e);
        }

        return pi.toString();
    }
}
