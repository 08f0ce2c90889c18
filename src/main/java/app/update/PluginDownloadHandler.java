/*
 * Finishes a plugin update once its APK has been downloaded. It verifies that the file exists and
 * matches the expected MD5, then prepares a fresh PluginInstaller for the target version and
 * renames the version directory. After that it marks the running plugin as having a pending
 * update. Every outcome goes to the optional UpdateListener: status 1 on success, otherwise status
 * -1 with codes 103 (missing file or hash mismatch), 104, 105, 107 or 108. Any other non-success
 * value from prepare() is passed through unchanged as the code.
 */
package app.update;

import android.content.Context;
import android.util.Log;

import app.net.download.FileDownloader;
import app.plugin.core.PluginInstaller;
import app.plugin.launch.ErrorInfo;
import app.plugin.util.Md5Utils;
import app.plugin.util2.CommonUtils;

import java.io.File;

public final class PluginDownloadHandler implements FileDownloader.FileListener {
    public final Context context;
    public final UpdateInfo info;
    public final String tag;
    public final PluginInstaller plugin;
    public final UpdateListener listener;
    public final String version;


    public PluginDownloadHandler(String tag, UpdateListener listener, PluginInstaller plugin,
                          UpdateInfo info, String version, Context context) {
        this.tag = tag;
        this.listener = listener;
        this.plugin = plugin;
        this.info = info;
        this.version = version;
        this.context = context;
    }


    @Override
    public void onFinished(File file) {
        try {
            Log.e(tag, "downloadPluginFile finish: ");
            // A missing or absent file reports code 103 and leaves nothing to clean up.
            if (file == null || !file.exists()) {
                if (listener != null) {
                    RuntimeException error = new RuntimeException("download file: " + info.downloadUrl + " fail.");
                    listener.onFailure(new ErrorInfo(plugin.pluginName, -1, 103, error));
                }
                return;
            }
            String realMd5 = Md5Utils.md5File(file);
            // Compared as an exact string with the expected hash, which UpdateChecker lowercases.
            // A mismatching file is deleted so it is not left in the version directory.
            if (!realMd5.equals(info.downloadMd5)) {
                file.delete();
                if (listener != null) {
                    RuntimeException error = new RuntimeException("check md5 fail.");
                    listener.onFailure(new ErrorInfo(plugin.pluginName, -1, 103, error));
                }
                return;
            }
            // A separate installer is prepared for the new version. The running plugin object is
            // changed only through hasPendingUpdate.
            PluginInstaller updatedPlugin = new PluginInstaller(plugin.parentClassLoader, plugin.hostApplication, plugin.pluginName, plugin.info);

            boolean upSuccess = false;
            String errMsg = "upgrade new plugin version fail, is null?";
            int errCode = 104;
            // A null version leaves upSuccess false and reports code 104.
            if (version != null) {
                updatedPlugin.installedVersion = version;
                upSuccess = true;
            }

            if (upSuccess) {
                int ret = updatedPlugin.prepare();
                // prepare() must return exactly 2 to continue. Any other value becomes the error
                // code, and -203 gets its own message.
                if (ret == 2) {
                    boolean ok = CommonUtils.renameVersionDir(context, updatedPlugin.pluginName, version);
                    if (ok) {
                        Log.e(tag, "plugin update success, target version is " + version);
                        plugin.hasPendingUpdate = true;
                        if (listener != null) {
                            // Status 1 carries the old and new version codes. Example: running 104
                            // and downloaded 105 gives message "104" and detail "105".
                            ErrorInfo errorInfo = new ErrorInfo(plugin.pluginName, 1);
                            errorInfo.message = plugin.getVersionCode();
                            errorInfo.detail = updatedPlugin.getVersionCode();
                            listener.onSuccess(errorInfo);
                        }
                        return;
                    } else {
                        errMsg = "set new plugin version fail.";
                        errCode = 105;
                    }
                } else {
                    errCode = ret;
                    if (ret == -203) {
                        errMsg = "the plugin apk invalid or the plugin update version code is not same to the package info.";
                    } else {
                        errMsg = "prepare plugin fail.";
                    }
                }
            }

            if (listener != null) {
                RuntimeException error = new RuntimeException(errMsg);
                ErrorInfo errorInfo = new ErrorInfo(plugin.pluginName, -1, errCode, error);
                listener.onFailure(errorInfo);
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onFailure(new ErrorInfo(plugin.pluginName, -1, 107, e));
            }
        }
    }

    @Override
    public void onError(Exception e) {
        if (listener != null) {
            listener.onFailure(new ErrorInfo(plugin.pluginName, -1, 108, e));
        }
    }
}
