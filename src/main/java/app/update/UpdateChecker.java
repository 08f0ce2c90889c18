/*
 * Handles the response to a plugin update check. It reads the whole body as text, parses it as
 * JSON, and ends in at most one listener call or a download. A reply without an upgrade object
 * reports status 0. upgradeType 1 and 2 roll the plugin back and report status 2 and 3. Any other
 * type downloads the APK when its version is higher than the installed one, and
 * PluginDownloadHandler then finishes the update. Failures report status -1 with code 100
 * (unreadable body), 101 (version not newer), 102 (request error), or the server's own code.
 */
package app.update;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.net.download.Downloader;
import app.net.download.FileDownloader;
import app.net.download.HttpClient;
import app.net.download.HttpResponse;
import app.plugin.core.PluginInstaller;
import app.plugin.launch.ErrorInfo;
import app.plugin.util2.CommonUtils;
import app.storage.StorageSpaceChecker;
import app.storage.path.PathManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateChecker implements HttpClient.ResponseListener {
    public final Context context;
    public final String tag;
    public final UpdateListener listener;
    public final PluginInstaller plugin;

    public UpdateChecker(UpdateListener listener, PluginInstaller plugin, String tag, Context context) {
        this.listener = listener;
        this.plugin = plugin;
        this.tag = tag;
        this.context = context;
    }

    @Override
    public void onSuccess(HttpResponse response) {
        InputStreamReader streamReader = null;
        boolean success = false;
        int errorCode = 0;
        String errorMsg = "";
        StringBuilder responseBuffer = new StringBuilder();
        try {
            InputStream inputStream = response.stream;
            // The body is decoded with the default charset and kept line by line, with a newline
            // after each line, including the last.
            streamReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(streamReader);
            String line;
            while ((line = reader.readLine()) != null) {
                responseBuffer.append(line).append("\n");
            }
            reader.close();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // A read failure reports code 100 and skips parsing entirely.
            CommonUtils.closeQuietly(streamReader);
            if (listener != null) {
                ErrorInfo errorInfo = new ErrorInfo(plugin.pluginName, -1, 100, e);
                listener.onFailure(errorInfo);
            }
            return;
        }
        String jsonStr = responseBuffer.toString();
        UpdateInfo upgradeInfo = null;
        try {
            // Expected shape: a success flag, error and code when the flag is false, and an
            // optional upgrade object. A body that does not parse lands in the catch and is
            // reported as a failure with the exception text as the message.
            JSONObject jsonObject = new JSONObject(jsonStr);
            success = jsonObject.optBoolean("success");
            if (!success) {
                errorMsg = jsonObject.optString("error");
                errorCode = jsonObject.optInt("code");
            }
            // The upgrade branch runs only when optString yields non-empty text. getJSONObject
            // then requires an object, so any other value throws and fails the whole check.
            if (!TextUtils.isEmpty(jsonObject.optString("upgrade"))) {
                JSONObject upgradeJson = jsonObject.getJSONObject("upgrade");
                upgradeInfo = new UpdateInfo();
                upgradeInfo.upgradeType = upgradeJson.optInt("upgradeType");
                upgradeInfo.version = upgradeJson.optLong("version");
                // downloadMd5 is mandatory, since getString throws when it is missing. It is
                // lowercased for the exact comparison in PluginDownloadHandler.
                upgradeInfo.downloadMd5 = upgradeJson.getString("downloadMd5").toLowerCase();
                upgradeInfo.downloadUrl = upgradeJson.optString("downloadUrl");
                upgradeInfo.size = upgradeJson.optInt("size");
                upgradeInfo.releaseNote = upgradeJson.optString("releaseNote");
                upgradeInfo.extend = upgradeJson.optString("extend");
                // forceUpdate is read from extend, a JSON string nested inside the upgrade object.
                // An extend value that cannot be parsed fails the whole check.
                if (!TextUtils.isEmpty(upgradeInfo.extend)) {
                    JSONObject extend = new JSONObject(upgradeInfo.extend);
                    upgradeInfo.forceUpdate = extend.optBoolean("forceUpdate", false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            upgradeInfo = null;
            success = false;
            errorMsg = String.valueOf(e);
        }

        if (success) {
            if (upgradeInfo == null) {
                Log.e(tag, "the plugin is latest version.");
                if (listener != null) {
                    ErrorInfo errorInfo = new ErrorInfo(plugin.pluginName, 0);
                    listener.onSuccess(errorInfo);
                }
                return;
            }
            // Rollback types are handled before any version comparison, so they apply whatever
            // version number the server sends.
            if (upgradeInfo.upgradeType == 1) {
                Log.e(tag, "rollback plugin version to the previous version.");
                plugin.restoreBaseName();
                if (listener != null) {
                    ErrorInfo errorInfo = new ErrorInfo(plugin.pluginName, 2);
                    listener.onSuccess(errorInfo);
                }
                return;
            }
            if (upgradeInfo.upgradeType == 2) {
                Log.e(tag, "rollback plugin version to the base version.");
                plugin.deleteVersionFile();
                if (listener != null) {
                    ErrorInfo errorInfo = new ErrorInfo(plugin.pluginName, 3);
                    listener.onSuccess(errorInfo);
                }
                return;
            }
            Log.e(tag, "update plugin version to " + upgradeInfo.version +
                    ", current version is " + plugin.getVersionCode());
            // getVersionCode must hold a decimal number. Example: server 105 with 104 installed
            // downloads into the version-105 directory; server 104 ends with code 101.
            long currVersion = Long.parseLong(plugin.getVersionCode());
            if (upgradeInfo.version > currVersion) {
                String pTag = CommonUtils.formatTag(plugin.pluginName);
                String targetVersion = String.valueOf(upgradeInfo.version);
                String filePath = PathManager.getInternalInstance(context)
                        .getPluginApkPath(plugin.pluginName, targetVersion);
                // Requests three times the announced size; for example, a size of 20000000 gives
                // 60000000 bytes. StorageSpaceChecker only logs the comparison, so the download
                // starts regardless of the result.
                long applySize = upgradeInfo.size * 3;
                StorageSpaceChecker.checkAvailableSpace(plugin, applySize, filePath);
                Log.e(pTag, "downloadPluginFile targetPath: " + filePath);
                String targetPath = PathManager.getInternalInstance(context)
                        .getPluginDir(plugin.pluginName, targetVersion);
                FileDownloader fileDownloader = Downloader.fileDownloader;
                // The file is saved as plugin.apk inside the version directory.
                // PluginDownloadHandler receives the same listener and target version, so it can
                // finish and report the update.
                fileDownloader.downloadFile(upgradeInfo.downloadUrl, targetPath, "plugin.apk",
                        new PluginDownloadHandler(pTag, listener, plugin, upgradeInfo, targetVersion, context));
                return;
            }
            errorCode = 101;
            errorMsg = plugin.pluginName + " update version error: update version = " + upgradeInfo.version +
                    ", currVersion = " + plugin.getVersionCode();
        } else {
            errorMsg = plugin.pluginName + " check update failed, error: " + errorMsg;
        }

        // Listener on fail
        if (listener != null) {
            // errorCode is still 0 here when the server failed without supplying a code, or when
            // only a parse error occurred.
            RuntimeException error = new RuntimeException(errorMsg);
            listener.onFailure(new ErrorInfo(plugin.pluginName, -1, errorCode, error));
        }
    }

    @Override
    public void onError(Exception e) {
        if (listener != null) {
            listener.onFailure(new ErrorInfo(plugin.pluginName, -1, 102, e));
        }
    }
}
