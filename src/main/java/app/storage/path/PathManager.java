/*
 * Chooses a root directory for plugin storage, either in external app storage or in an app-private
 * internal directory. Beneath it the code builds execute/<dir>/<name>/plugin.apk,
 * execute/<versionCode>/version_check.code, and data/<name>/ with cache, files and databases. Each
 * getter creates any missing directory on demand, logs a warning when mkdirs fails, and still
 * returns the path. Newly created base, execute, execute subdirectories and data get
 * openPermissions, but the per-name data directory and its three children do not. One shared
 * instance per storage type is created lazily.
 */
package app.storage.path;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import app.plugin.util2.CommonUtils;

public class PathManager {

    public static final String TAG = CommonUtils.formatTag("PathManager");

    public String basePath;

    public static final int TYPE_INTERNAL_STORAGE = 0;
    public static final int TYPE_EXTERNAL_STORAGE = 1;

    /**
     * internal storage instance
     */
    public static PathManager sInternalInstance = null;

    /**
     * external storage instance
     */
    public static PathManager sExternalInstance = null;


    /**
     * External storage is used only for TYPE_EXTERNAL_STORAGE when media is mounted or not
     * removable and getExternalCacheDir is non-null; the base is then that cache directory's
     * parent plus agile_plugin. Every other case, including an unknown storageType, falls back to
     * Context.getDir, which creates the private directory.
     */
    public PathManager(Context context, int storageType) {
        if ((storageType == TYPE_EXTERNAL_STORAGE)
                && (Environment.MEDIA_MOUNTED
                .equals(android.os.Environment.getExternalStorageState()) || !Environment
                .isExternalStorageRemovable())
                && context.getExternalCacheDir() != null) {
            // create under /sdcard/android/data/xxxx
            basePath = context.getExternalCacheDir().getParentFile().getAbsolutePath() + File.separator + "agile_plugin";
        } else {
            // otherwise internal storage will be used
            basePath = context.getDir("agile_plugin", Context.MODE_PRIVATE).getAbsolutePath();
        }
    }

    /**
     * Double-checked locking builds the instance once. Only the first call's context is used, and
     * later calls ignore their argument.
     */
    public static PathManager getInternalInstance(Context context) {
        if (null == sInternalInstance) {
            synchronized (PathManager.class) {
                if (null == sInternalInstance) {
                    sInternalInstance = new PathManager(context, TYPE_INTERNAL_STORAGE);
                }
            }
        }
        return sInternalInstance;
    }

    /**
     * Uses the same lazy pattern. If external storage is unusable on the first call, this instance
     * keeps the internal base path for as long as it lives.
     */
    public static PathManager getExternalInstance(Context context) {
        if (null == sExternalInstance) {
            synchronized (PathManager.class) {
                if (null == sExternalInstance) {
                    sExternalInstance = new PathManager(context, TYPE_EXTERNAL_STORAGE);
                }
            }
        }
        return sExternalInstance;
    }

    /**
     * Re-creates the base directory on any call that finds it missing, and returns the path even
     * when mkdirs fails.
     */
    public String getBasePath() {
        File basePathFile = new File(basePath);
        if (!basePathFile.exists()) {
            if (basePathFile.mkdirs()) {
                openPermissions(basePathFile);
            } else {
                Log.w(TAG, "mkdirs for " + basePathFile.getAbsolutePath() + " fail.");
            }
        }
        return basePath;
    }

    public static String getExternalStorageRoot() {
        return android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Where a debug build looks for plugin apks that replace the packaged ones (Config.debug).
     */
    public static String getPluginDir() {
        // Unlike the instance overload, this static path is neither created nor given permissions.
        return getExternalStorageRoot() + File.separator + "agile_plugin";
    }

    public String getExecuteDir() {
        String executeDir = getBasePath() + File.separator + "execute";
        File executeDirFile = new File(executeDir);
        if (!executeDirFile.exists()) {
            if (executeDirFile.mkdirs()) {
                openPermissions(executeDirFile);
            } else {
                Log.w(TAG, "mkdirs for " + executeDirFile.getAbsolutePath() + " fail.");
            }
        }
        return executeDir;
    }

    public String getExecuteSubDir(String dir) {
        String parentDir = getExecuteDir() + File.separator + dir;
        File parentDirFile = new File(parentDir);
        if (!parentDirFile.exists()) {
            if (parentDirFile.mkdirs()) {
                openPermissions(parentDirFile);
            } else {
                Log.w(TAG, "mkdirs for " + parentDirFile.getAbsolutePath() + " fail.");
            }
        }
        return parentDir;
    }

    /**
     * Creates execute/<versionCode> but returns the path of a file inside it without creating that
     * file. For example, version 12 gives <base>/execute/12/version_check.code.
     */
    public String getVersionCodePath(String versionCode) {
        String versionCodePath = getExecuteDir() + File.separator + versionCode;
        File file = new File(versionCodePath);
        if (!file.exists()) {
            if (file.mkdirs()) {
                openPermissions(file);
            } else {
                Log.w(TAG, "mkdirs for " + file.getAbsolutePath() + " fail.");
            }
        }
        return versionCodePath + File.separator + "version_check.code";
    }

    /**
     * Only the package name's dots become underscores, so version 1.0 and package com.a.b give
     * agile_plugin_com_a_b_1.0.
     */
    public String getPluginKey(String version, String pkgName) {
        return "agile_plugin_" + pkgName.replace(".", "_") + "_" + version;
    }

    public String getPluginDir(String dir, String name) {
        String pluginsDirPath = getExecuteSubDir(dir) + File.separator + name;
        File pluginsDirFile = new File(pluginsDirPath);
        if (!pluginsDirFile.exists()) {
            if (pluginsDirFile.mkdirs()) {
                openPermissions(pluginsDirFile);
            } else {
                Log.w(TAG, "mkdirs for " + pluginsDirFile.getAbsolutePath() + " fail.");
            }
        }
        return pluginsDirPath;
    }

    /**
     * getPluginDir has already created the directory, so only the plugin.apk file name is
     * appended; the file itself is not created.
     */
    public String getPluginApkPath(String dir, String name) {
        String pluginsDirPath = getPluginDir(dir, name);
        if (pluginsDirPath == null) {
            return null;
        }
        File pluginsDirFile = new File(pluginsDirPath);
        if (!pluginsDirFile.exists()) {
            if (pluginsDirFile.mkdirs()) {
                openPermissions(pluginsDirFile);
            } else {
                Log.w(TAG, "mkdirs for " + pluginsDirFile.getAbsolutePath() + " fail.");
            }
        }
        return pluginsDirPath + File.separator + "plugin.apk";
    }

    /**
     * The shared data directory gets openPermissions when created, but the per-name child below it
     * is created without it.
     */
    public String getDataDir(String name) {
        String dataDirPath = getBasePath() + File.separator + "data";
        File dataDirFile = new File(dataDirPath);
        if (!dataDirFile.exists()) {
            if (dataDirFile.mkdirs()) {
                openPermissions(dataDirFile);
            } else {
                Log.w(TAG, "mkdirs for " + dataDirFile.getAbsolutePath() + " fail.");
            }
        }
        dataDirPath = dataDirPath + File.separator + name;
        dataDirFile = new File(dataDirPath);
        if (!dataDirFile.exists()) {
            if (!dataDirFile.mkdirs()) {
                Log.w(TAG, "mkdirs for " + dataDirFile.getAbsolutePath() + " fail.");
            }
        }
        return dataDirPath;
    }

    /**
     * Like getFilesDir and getDatabasesDir, this goes through getDataDir, so data/<name> exists
     * first. It returns the child as a File even if mkdirs failed.
     */
    public File getCacheDir(String name) {
        String cacheDirPath = getDataDir(name) + File.separator + "cache";
        File cacheDirFile = new File(cacheDirPath);
        if (!cacheDirFile.exists()) {
            if (!cacheDirFile.mkdirs()) {
                Log.w(TAG, "mkdirs for " + cacheDirFile.getAbsolutePath() + " fail.");
            }
        }
        return cacheDirFile;
    }

    public File getFilesDir(String name) {
        String filesDirPath = getDataDir(name) + File.separator + "files";
        File filesDirFile = new File(filesDirPath);
        if (!filesDirFile.exists()) {
            if (!filesDirFile.mkdirs()) {
                Log.w(TAG, "mkdirs for " + filesDirFile.getAbsolutePath() + " fail.");
            }
        }
        return filesDirFile;
    }

    public File getDatabasesDir(String name) {
        String databasesDirPath = getDataDir(name) + File.separator + "databases";
        File databasesDirFile = new File(databasesDirPath);
        if (!databasesDirFile.exists()) {
            if (!databasesDirFile.mkdirs()) {
                Log.w(TAG, "mkdirs for " + databasesDirFile.getAbsolutePath() + " fail.");
            }
        }
        return databasesDirFile;
    }

    /**
     * Grants read, write and execute to the owner only, since ownerOnly is true. The && chain
     * stops at the first setter that fails, so later ones are not attempted, and the outcome is
     * logged either way.
     */
    public static void openPermissions(File file) {
        boolean setPermissions = file.setWritable(true, true)
                && file.setReadable(true, true)
                && file.setExecutable(true, true);

        if (setPermissions) {
            Log.e(TAG, "open permission success for: " + file.getAbsolutePath());
        } else {
            Log.e(TAG, "open permission fail for: " + file.getAbsolutePath());
        }

    }
}
