/*
 * Keeps the login session in private SharedPreferences named ENHANCE_PUSH_PERSISTENCE through a
 * lazily created singleton bound to the application context. saveSession writes URL, uid, token,
 * encryption key and two flags from a Bundle. The getters read them back for login checks,
 * encryption setup and request headers. initXLog sets up file logging separately.
 */
package app.push.session;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.netease.android.cloudgame.application.CGApp;

import app.cloud.game.core.log.Logger;
import app.cloud.client.core.util.BuildInfo;
import app.cloud.client.core.util.LogStorage;
import app.cloud.client.core.util.CryptoUtil;
import app.util.AppInfo;
import app.cloud.client.core.util.EncryptInfo;

import java.util.HashMap;
import java.util.Map;

public final class LoginSessionStore {
    public static LoginSessionStore instance;
    /**
     * Stays null when the constructor gets a null context, so every prefs-based method then needs
     * a non-null context.
     */
    public SharedPreferences prefs = null;
    public EncryptInfo encryptInfo = null;

    @Nullable
    public final EncryptInfo getEncryptInfo() {
        // Returns null without an encryption key; otherwise it loads the key into CryptoUtil on
        // every call and returns one EncryptInfo that is created the first time.
        String encKey = getEncryptKey();
        if (TextUtils.isEmpty(encKey)) {
            return null;
        } else {
            if (encryptInfo == null) {
                encryptInfo = new EncryptInfo();
            }
            CryptoUtil.loadKey(encKey);
            return encryptInfo;
        }
    }

    public final String getEncryptKey() {
        // Prefers the Full_Encrypt value and falls back to EID when Full_Encrypt is empty or
        // absent.
        String encKey = prefs.getString("Full_Encrypt", "");
        if (TextUtils.isEmpty(encKey)) {
            encKey = prefs.getString("EID", "");
        }
        return encKey;
    }

    public final boolean isLoggedIn() {
        // Both uid and token must be non-empty to count as logged in.
        if (TextUtils.isEmpty(getUid()) || TextUtils.isEmpty(getToken())) {
            return false;
        }
        return true;
    }

    public LoginSessionStore(Context context) {
        if (context != null) {
            prefs = context.getSharedPreferences("ENHANCE_PUSH_PERSISTENCE", Context.MODE_PRIVATE);
        }
    }

    public static LoginSessionStore getInstance() {
        if (instance == null) {
            synchronized (LoginSessionStore.class) {
                if (instance == null) {
                    instance = new LoginSessionStore(CGApp.getContext());
                }
            }
        }
        return instance;
    }


    public final Map<String, String> getAuthHeaders() {
        Map<String, String> headers = getBaseHeaders();
        String token = getToken();
        // An empty token still produces the header, with value "Bearer ".
        headers.put("Authorization", "Bearer " + token);
        return headers;
    }

    public final String getToken() {
        return prefs.getString("TOKEN", "");
    }

    public final String getUid() {
        return prefs.getString("UID", "");
    }


    public final Map<String, String> getBaseHeaders() {
        HashMap<String, String> headers = new HashMap<>();

        String variant = AppInfo.getVariant(CGApp.getContext());
        // An empty variant drops the dot segment entirely, leaving the name directly followed by
        // "/" and the version name.
        String userAgent = "android NeteaseCloud" + (TextUtils.isEmpty(variant) ? "" : "." + variant) + "/" + AppInfo.getVersionName(CGApp.getContext()) + " NCGChannel(" + "mrzh_mini" + ")";

        headers.put("User-Agent", userAgent);
        headers.put("X-Platform", String.valueOf(3));
        headers.put("X-Ver", String.valueOf(AppInfo.getVersionCode()));
        return headers;
    }

    public void initXLog() {
        try {
            String buildName = BuildInfo.getBuildName();
            String name;
            // An empty build name gives the plain name; otherwise it is appended after an
            // underscore.
            if (TextUtils.isEmpty(buildName)) {
                name = "CloudGame";
            } else  {
                name = "CloudGame_" + buildName;
            }

            String appInstallPath = LogStorage.INSTANCE.getLogDir(true).getAbsolutePath();

            Logger.init(CGApp.getContext().getFilesDir().getAbsolutePath() + "/" + "xlog" + "/", appInstallPath, name);

        } catch (Throwable error) {
            // Any failure, including errors, is logged through android.util.Log so that
            // initialisation continues without the file logger.
            Log.e("XLog XLog init fail", ":" + Log.getStackTraceString(error));
        }

    }


    @SuppressLint("ApplySharedPref")
    public final void saveSession(Bundle kvs) {
        String url = kvs.getString("URL", "");
        String uid = kvs.getString("UID", "");
        String token = kvs.getString("TOKEN", "");
        String encryptKey = kvs.getString("Full_Encrypt", "");
        prefs.edit().
                putString("URL", url).
                putString("UID", uid).
                putString("TOKEN", token).
                putString("Full_Encrypt", encryptKey).
                putBoolean("IS_DEBUG", kvs.getBoolean("IS_DEBUG", false)).
                putBoolean("HAS_REAL_NAME", kvs.getBoolean("HAS_REAL_NAME", false)).
                commit();
    }

}
