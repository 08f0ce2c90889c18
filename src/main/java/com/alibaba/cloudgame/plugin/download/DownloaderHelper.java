/*
 * Downloads files through the downloader library's shared queue. The constructor sets up that
 * queue with DownloadNetConnection, mobile network, one retry and 20-second timeouts. download()
 * names each cache file by the MD5 of its URL plus ".apk", and stores it in a private
 * "acgdownload" directory that is resolved on the first download, or in the caller's dirPath if
 * that directory can't be obtained. On completion the file goes to the caller's FileListener
 * directly, or after being copied to dirPath/fileName; errors, cancellations and failed copies
 * arrive as ErrorResponse.
 */
package com.alibaba.cloudgame.plugin.download;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.cloudgame.base.utils.LogUtil;
import com.alibaba.cloudgame.plugin.network.ErrorResponse;
import com.taobao.downloader.api.DLFactory;
import com.taobao.downloader.api.QueueConfig;
import com.taobao.downloader.api.Request;
import com.taobao.downloader.inner.IEnLoaderListener;
import com.taobao.downloader.inner.IRetryPolicy;
import com.taobao.downloader.util.Md5Util;

import app.net.download.FileDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DownloaderHelper {
    public static final String TAG = "CGDownloaderHelper";
    public final String downloadDirName = "acgdownload";
    public String downloadDir;

    public Context mContext;

    public DownloaderHelper(Context context) {
        // A null context skips queue setup but is still stored. download then passes null to
        // getDownloadDirPath, which catches the failure and returns null, so dirPath is used.
        if (context != null && context.getApplicationContext() != null)
            DLFactory.getInstance().init(context, createQueueConfig());
        this.mContext = context;
    }

    private QueueConfig createQueueConfig() {
        return new QueueConfig.Build()
                .setAllowStop(false)
                .setAutoResumeLimitReq(true)
                .setNetworkConnection(DownloadNetConnection.class)
                .setNetwork(Request.Network.MOBILE)
                .setRetryPolicy(new IRetryPolicy() {
                    @Override
                    public int getRetryCount() {
                        return 1;
                    }

                    @Override
                    public int getConnectTimeout() {
                        // 20 * 1000 milliseconds is 20 seconds, and the read timeout below uses
                        // the same value.
                        return 20 * 1000;
                    }

                    @Override
                    public int getReadTimeout() {
                        return 20 * 1000;
                    }
                })
                .build();
    }

    /**
     * Returns 0 on success and -1 if opening, reading or writing throws. Both streams are closed
     * in finally whichever way it ends.
     */
    private int copyFileContent(String fileInput, String fileOutput) {
        int status = 0;
        InputStream inStream = null;
        OutputStream outStream = null;
        try {
            inStream = new FileInputStream(fileInput);
            outStream = new FileOutputStream(fileOutput);
            byte[] buf = new byte[1024];
            int length;
            // The loop ends at end of stream (-1). A read of 0 also stops it, which
            // FileInputStream returns only for a zero-length buffer.
            while ((length = inStream.read(buf)) > 0) {
                outStream.write(buf, 0, length);
            }
        } catch (Exception e) {
            status = -1;
            LogUtil.e(TAG, "copySdcardFile: toFile " + fileOutput + " ex  " + e.getMessage());
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return status;
    }

    private String getDownloadDirPath(Context context) {
        try {
            // getDir already creates the directory, and new File(tmp, "") resolves to the same
            // path, so the exists check is a second guard.
            File tmp = context.getDir(downloadDirName, Context.MODE_PRIVATE);
            tmp = new File(tmp, "");
            if (!tmp.exists()) {
                tmp.mkdir();
            }
            return tmp.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null here makes download fall back to the caller's dirPath as the cache path.
        return null;
    }

    public void clearDownloadDir() {
        // Before the first download, downloadDir is still null, so this does nothing.
        if (TextUtils.isEmpty(downloadDir))
            return;
        deleteDirectory(downloadDir);
    }

    /**
     * Recursive delete that stops at the first failing child, then deletes the directory itself.
     * Returns false if the path is missing or not a directory.
     */
    public static boolean deleteDirectory(String filePath) {
        if (!filePath.endsWith(File.separator)) {
            filePath = filePath + File.separator;
        }
        File dirFile = new File(filePath);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        boolean flag = true;
        File[] files = dirFile.listFiles();
        // A null listing is treated as empty, and deleting the directory itself is still
        // attempted.
        if (files == null) {
            flag = true;
        } else {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    flag = deleteFile(files[i].getAbsolutePath());
                    if (!flag) {
                        break;
                    }
                } else if (files[i].isDirectory()) {
                    flag = deleteDirectory(files[i]
                            .getAbsolutePath());
                    if (!flag) {
                        break;
                    }
                }
            }
        }
        if (!flag) {
            LogUtil.e(TAG, "删除目录失败！");
            return false;
        }
        // The directory is removed only after every child succeeded. File.delete fails if anything
        // is still inside.
        if (dirFile.delete()) {
            LogUtil.e(TAG, "删除目录" + filePath + "成功！");
            return true;
        } else {
            return false;
        }
    }

    public static boolean deleteFile(String filePath) {
        try {
            File file = new File(filePath);
            // File.delete's result is ignored, so a file that stays in place still counts as
            // deleted. That shows up only when the parent directory then fails to delete.
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void download(String url, final String dirPath, final String fileName, final FileDownloader.FileListener listener) {
        if (TextUtils.isEmpty(downloadDir)) {
            downloadDir = getDownloadDirPath(mContext);
        }
        // The same URL always maps to the same cache name, for example "<md5 of url>.apk".
        String apkName = Md5Util.computeMD5(url) + ".apk";
        Request request = new Request.Build()
                .setUrl(url)
                .setUseCache(false)
                .setPriority(Request.Priority.IMMEDIATE)
                .setName(apkName)
                .setCachePath(TextUtils.isEmpty(downloadDir) ? dirPath : downloadDir)
                .setNetwork(Request.Network.MOBILE)
                .setListener(new IEnLoaderListener() {
                    @Override
                    public void onStart() {
                        LogUtil.e(TAG, "onStart");

                    }

                    @Override
                    public void onProgress(long progress, long total) {
                        // The percentage is integer division: for example, 512 of 2048 bytes gives
                        // 51200 / 2048 = 25.
                        int percent = (int) (progress * 100 / total);
                        LogUtil.e(TAG, url + " onProgress = " + percent);
                    }

                    @Override
                    public void onPaused(boolean isNetworkLimit) {

                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (listener != null) {
                            listener.onError(new ErrorResponse(code, msg));
                        }
                    }

                    @Override
                    public void onCanceled() {
                        if (listener != null) {
                            // Cancellation reaches the caller through the same error path, with
                            // code -55 and message "downloadCancel".
                            listener.onError(new ErrorResponse(-55, "downloadCancel"));
                        }
                    }

                    @Override
                    public void onCompleted(boolean fromCache, long elapsed, String filePath) {
                        if (listener != null) {
                            LogUtil.e(TAG, "onCompleted:");
                            if (TextUtils.isEmpty(downloadDir)) {
                                // Without a cache directory the file was written straight into
                                // dirPath, so the caller gets the library's path, named by the URL
                                // hash rather than by fileName.
                                listener.onFinished(new File(filePath));
                            } else {
                                // With a cache directory, the file is copied to dirPath/fileName
                                // and the listener gets that path; a failed copy reaches it as an
                                // error.
                                String toFile = dirPath + File.separator + fileName;
                                LogUtil.e(TAG, "onCompleted:startcopy from:" + filePath + " to:" + toFile);
                                if (copyFileContent(filePath, toFile) != 0) {
                                    listener.onError(new ErrorResponse(-1, "copyFail"));
                                    return;
                                }
                                LogUtil.e(TAG, "onCompleted:endcopy");
                                listener.onFinished(new File(dirPath + File.separator + fileName));
                            }
                        }
                    }
                }).build();
        // The request runs asynchronously, and every result reaches the caller only through the
        // listener callbacks above.
        DLFactory.getInstance().getRequestQueue().add(request);
    }
}
