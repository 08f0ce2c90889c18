/*
 * Installs and starts one plugin apk inside a host Android app. It gets the apk onto disk by
 * download or local copy, reads and patches its PackageInfo with host permissions, flags, uid and
 * directories, builds its resources, extracts native libraries, loads its dex through a
 * PluginClassLoader, creates the plugin context, and then creates and starts the plugin's
 * Application by reflection. Each step reports failure as an AgilePluginException with its own
 * code: -100 install, -101 libraries, -102 dex, -103 context, -104 package info, -105 application,
 * -107 manifest. The steps share state through public fields. readPackageInfo fills packageInfo
 * and pluginResources, which installDex, loadPluginPackage, loadResources and initApplication
 * read, and installDex fills pluginClassLoader, which createPluginContext and initApplication
 * need. Every apk, oat and lib path is derived from pluginName and installedVersion, so changing
 * installedVersion moves all of them.
 */
package app.plugin.core;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.calbetra.agileplugin.entity.InstallStep;
import com.calbetra.agileplugin.exception.AgilePluginException;
import com.calbetra.agileplugin.runtime.PluginClassLoader;

import app.plugin.context.IsolatedContext;
import app.plugin.context.PluginContextWrapper;
import app.plugin.launch.InstallProgress;
import app.plugin.launch.PluginInfo;
import app.plugin.multidex.MultiDexInstaller;
import app.storage.path.PathManager;
import app.plugin.start.DynamicProxyManager;
import app.plugin.start.PluginPackage;
import app.storage.StorageSpaceChecker;
import app.plugin.util.ApkSignatures;
import app.plugin.util.AssetUtils;
import app.plugin.util.DownloadTask;
import app.plugin.util.Md5Utils;
import app.plugin.util.ZipUtils;
import app.common.lang.text.StringUtils2;
import app.plugin.util2.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PluginInstaller {
    public Application hostApplication;
    public PluginInfo info;
    public ClassLoader parentClassLoader;
    public String pluginName;
    /**
     * Numeric stage marker that starts at 11; checkStep sets it to 14 and reportFailure sets it to
     * 15.
     */
    public int stage = 11;
    public boolean hasPendingUpdate = false;
    public int updateCheckAttempts;
    public boolean updating = false;
    public InstallProgress installState;
    public String logTag;
    public Runnable updateCheckTask = null;
    /**
     * Filled by loadResources from the apk's resources.arsc; it stays 0 when that entry is missing
     * or cannot be read.
     */
    public int packageId = 0;
    public PluginContextWrapper pluginContext = null;
    public PluginPackage pluginPackage = null;
    public PackageInfo packageInfo = null;
    public Resources pluginResources = null;
    public PluginClassLoader pluginClassLoader = null;
    public Application pluginApplication = null;
    /**
     * Taken from info.version; getTargetPath and resetVersion use it as the packaged version.
     */
    public String defaultVersion;
    /**
     * Version used in every per-version path; it holds the recorded version name, or
     * defaultVersion when that name is "0", and resetVersion sets it back to defaultVersion.
     */
    public String installedVersion;

    /**
     * When true, isOptStartUp returns false whatever the other conditions are.
     */
    public boolean skipOptStartup = false;
    /** Set when a debug apk replaces the packaged one (Config.debug). */
    public boolean debugApk = false;

    /**
     * True only when the installed version equals the default one, info.optStartUp is set and
     * skipOptStartup is false; installDex then loads dex from the host's package code path, and
     * initApplication passes the flag on as "is_opt_startup".
     */
    public boolean isOptStartUp() {
        if (!this.defaultVersion.equals(this.installedVersion) || !this.info.optStartUp || this.skipOptStartup) {
            return false;
        }
        return true;
    }

    /**
     * info must not be null, because info.version is read before the field is set; a null
     * classLoader falls back to the host application's loader.
     */
    public PluginInstaller(ClassLoader classLoader, Application app, String pluginName, PluginInfo info) {
        this.parentClassLoader = classLoader != null ? classLoader : app.getClassLoader();
        this.hostApplication = app;
        this.pluginName = pluginName;
        this.logTag = CommonUtils.formatTag(this.pluginName);
        this.defaultVersion = info.version;
        this.installedVersion = CommonUtils.getVersionName(this.hostApplication, this.pluginName);
        // "0" means no version was recorded; for example, with info.version "5" and a recorded
        // "0", installedVersion becomes "5".
        if ("0".equals(this.installedVersion)) {
            this.installedVersion = this.defaultVersion;
        }
        this.info = info;
        this.installState = new InstallProgress(pluginName);
    }

    /**
     * Returns at once when the apk for the current installedVersion already exists; otherwise it
     * stores the apk and its check code, and any exception other than AgilePluginException is
     * wrapped with code -100.
     */
    public final void install() throws AgilePluginException {
        try {
            if (new File(getPluginPath()).exists()) {
                return;
            }
            // Resets installedVersion to defaultVersion and clears the execute directory and
            // version file, so every path used below points at the default-version apk.
            resetVersion();
            String url = "";
            // Both a null and an empty local path select the remote download.
            if (getLocalPluginPath() == null || "".equals(getLocalPluginPath())) {
                if (this.info != null) {
                    url = this.info.url;
                }
                Log.e(this.logTag, "install remote plugin: " + url);
                String targetPath = getPluginPath();
                // Require free space of three times the plugin size before downloading
                StorageSpaceChecker.checkAvailableSpace(this, this.info.size * 3L, getTargetPath());
                // The task runs on the calling thread, so get() returns at once; a non-null
                // Exception result counts as a failed download and is rethrown, then wrapped
                // below.
                FutureTask<Exception> task = new FutureTask<>(new DownloadTask(this.info, url, targetPath, null));
                task.run();
                Exception error = task.get();
                if (error != null) {
                    throw error;
                }
            } else {
                Log.e(this.logTag, "install local plugin: " + getLocalPluginPath());
                CommonUtils.copyToFile(this, this.hostApplication, getLocalPluginPath(), getPluginPath());
            }
            // Runs after both the download and the local copy, and hashes the default-version apk.
            recordCheckCode();
        } catch (Exception e) {
            // An AgilePluginException keeps its own code; only other exceptions become -100.
            if (e instanceof AgilePluginException) {
                throw ((AgilePluginException) e);
            }
            throw new AgilePluginException(-100, e);
        }
    }

    /**
     * Writes the MD5 of the default-version apk to the check-code file only when that file is
     * missing and the apk exists. Write errors are logged, not thrown. The method is synchronized,
     * so two calls on one instance cannot write the file at the same time.
     */
    public final synchronized void recordCheckCode() {
        File file = new File(getCheckCodePath());
        if (!file.exists()) {
            File baseFile = new File(getTargetPath());
            if (baseFile.exists()) {
                String checkCode = Md5Utils.md5File(baseFile);
                Log.e(this.logTag, "record base apk check code: " + checkCode + ", check code path: " + file);
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    fos.write(checkCode.getBytes());
                } catch (Exception e) {
                    Log.e(this.logTag, "record base apk check code error: ", e);
                } finally {
                    CommonUtils.closeQuietly(fos);
                }
            }
        }
    }

    /**
     * Returns "0" until packageInfo has been read.
     */
    public String getVersionName() {
        PackageInfo current = this.packageInfo;
        if (current == null) {
            return String.valueOf(0);
        }
        return current.versionName;
    }

    /**
     * Before packageInfo is read it falls back to installedVersion, unlike getVersionName, which
     * returns "0".
     */
    public String getVersionCode() {
        PackageInfo current = this.packageInfo;
        if (current == null) {
            return this.installedVersion;
        }
        return String.valueOf(current.versionCode);
    }

    /**
     * Reads the signed PackageInfo of the plugin apk and overlays host values on it, so the plugin
     * runs with the host's permissions, flags and uid while its source dirs point at the plugin
     * apk. Any failure becomes -104. This must run before installDex, which reads
     * nativeLibraryDir, and before loadResources, which needs pluginResources.
     */
    public final void readPackageInfo() throws AgilePluginException {
        try {
            PackageInfo hostPackageInfo = this.hostApplication.getPackageManager().getPackageInfo(this.hostApplication.getPackageName(), PackageManager.GET_PERMISSIONS);
            this.packageInfo = ApkSignatures.getSignedPackageInfo(this.hostApplication.getPackageManager(), getPluginPath());
            Log.e(this.logTag, "read signatures from apk, signatures is null?: " + (this.packageInfo.signatures == null));
            // The plugin reports the host's requested permissions, flags and declared permissions
            // instead of its own.
            this.packageInfo.requestedPermissions = hostPackageInfo.requestedPermissions;
            this.packageInfo.requestedPermissionsFlags = hostPackageInfo.requestedPermissionsFlags;
            this.packageInfo.permissions = hostPackageInfo.permissions;
            this.packageInfo.applicationInfo.flags = this.hostApplication.getApplicationInfo().flags;
            this.packageInfo.applicationInfo.publicSourceDir = getPluginPath();
            this.packageInfo.applicationInfo.sourceDir = getPluginPath();
            this.packageInfo.applicationInfo.flags = this.hostApplication.getApplicationInfo().flags;
            if (this.info.isThird) {
                // A third-party plugin gets its own data directory and only its own library
                // directory.
                this.packageInfo.applicationInfo.dataDir = getHelper().getDataDir(this.pluginName);
                this.packageInfo.applicationInfo.nativeLibraryDir = getLibPath();
            } else {
                this.packageInfo.applicationInfo.dataDir = this.hostApplication.getApplicationInfo().dataDir;
                // Joins the two library directories with ':' in the form "<plugin lib>:<host
                // lib>", so the plugin's libraries come before the host's.
                this.packageInfo.applicationInfo.nativeLibraryDir = getLibPath() + ":" + this.hostApplication.getApplicationInfo().nativeLibraryDir;
            }
            Log.e(this.logTag, "private data path is: " + this.packageInfo.applicationInfo.dataDir);
            // The plugin runs inside the host process, so it takes the host's uid.
            this.packageInfo.applicationInfo.uid = this.hostApplication.getApplicationInfo().uid;
            // Built from the patched applicationInfo, whose sourceDir is the plugin apk.
            this.pluginResources = this.hostApplication.getPackageManager().getResourcesForApplication(this.packageInfo.applicationInfo);
            if (this.info.isThird) {
                // Only third-party plugins are registered through CommonUtils.addLoadedApk.
                CommonUtils.addLoadedApk(this.packageInfo.applicationInfo);
            }
        } catch (Exception e) {
            throw new AgilePluginException(-104, e);
        }
    }

    /**
     * Needs packageInfo from readPackageInfo; any failure while building or parsing becomes -107.
     */
    public final void loadPluginPackage() throws AgilePluginException {
        try {
            this.pluginPackage = new PluginPackage(this.hostApplication, getPluginPath(), this.pluginName, this.info.isThird, this.packageInfo);
            this.pluginPackage.parseManifest();
        } catch (Exception e) {
            throw new AgilePluginException(-107, e);
        }
    }

    /**
     * Builds the plugin class loader over the plugin apk, the oat directory and the
     * nativeLibraryDir set by readPackageInfo. In opt-startup mode the dex comes from the host's
     * code path instead of the plugin apk. Any failure becomes -102.
     */
    public final void installDex() throws AgilePluginException {
        try {
            if (this.parentClassLoader == null) {
                throw new NullPointerException("base classloader is null, please check init.");
            }
            this.pluginClassLoader = new PluginClassLoader(getPluginPath(), getOatPath(), this.packageInfo.applicationInfo.nativeLibraryDir, this.parentClassLoader);
            if (isOptStartUp()) {
                Log.e(this.logTag, "isOptStartUp, install multi dex from host: " + this.hostApplication.getPackageCodePath());
                MultiDexInstaller.install(this.hostApplication, this.hostApplication.getPackageCodePath(), getOatPath(), this.pluginClassLoader, this.pluginName);
                Log.e(this.logTag, "isOptStartUp, install complete, classloader: " + this.pluginClassLoader);
            } else {
                MultiDexInstaller.install(this.hostApplication, getPluginPath(), getOatPath(), this.pluginClassLoader, this.pluginName);
            }
        } catch (Exception e) {
            throw new AgilePluginException(-102, e);
        }
    }

    /**
     * Third-party plugins get an IsolatedContext and others a PluginContextWrapper; both need
     * pluginClassLoader and pluginResources, and any failure, including null resources, becomes
     * -103.
     */
    public final PluginContextWrapper createPluginContext() throws AgilePluginException {
        PluginContextWrapper baseContext = null;
        try {
            if (this.info.isThird) {
                baseContext = new IsolatedContext(this.hostApplication, this.pluginClassLoader, this);
            } else {
                baseContext = new PluginContextWrapper(this.hostApplication, this.pluginClassLoader, this);
            }
            loadResources(baseContext);
            return baseContext;
        } catch (Exception e) {
            throw new AgilePluginException(-103, e);
        }
    }

    /**
     * Picks the application class from the manifest, then from info.application, then the
     * AgilePluginApplication default, and creates it with the plugin class loader. The three
     * optional setters run next; a missing setter or a failing call is only logged.
     * attachBaseContext and then onCreate run last, so the setters' values are in place before the
     * application starts. A failure in those two calls becomes -105.
     */
    public static void initApplication(PluginInstaller pluginInstaller, PluginContextWrapper baseContext) throws AgilePluginException {
        Class<?> clazz;
        try {
            // packageInfo must already be set; only its applicationInfo may be null.
            String applicationClass = pluginInstaller.packageInfo.applicationInfo != null ? pluginInstaller.packageInfo.applicationInfo.className : null;
            if (TextUtils.isEmpty(applicationClass)) {
                applicationClass = pluginInstaller.info.application;
            }
            if (TextUtils.isEmpty(applicationClass)) {
                applicationClass = "com.calbetra.agileplugin.component.AgilePluginApplication";
            }
            Log.e(pluginInstaller.logTag, "application class: " + applicationClass);
            clazz = pluginInstaller.pluginClassLoader.loadClass(applicationClass);
            pluginInstaller.pluginApplication = (Application) clazz.newInstance();
        } catch (Exception e) {
            throw new AgilePluginException(-105, "can not load application class.", e);
        }
        try {
            Method agileSetter = clazz.getMethod("setHostApplication", new Class[]{Application.class});
            agileSetter.setAccessible(true);
            agileSetter.invoke(pluginInstaller.pluginApplication, new Object[]{pluginInstaller.hostApplication});
        } catch (Exception e) {
            Log.e(pluginInstaller.logTag, "no setHostApplication");
        }
        try {
            Method setter = clazz.getMethod("setPackageInfo", new Class[]{PackageInfo.class});
            setter.setAccessible(true);
            setter.invoke(pluginInstaller.pluginApplication, new Object[]{pluginInstaller.packageInfo});
        } catch (Exception e) {
            Log.e(pluginInstaller.logTag, "no setPackageInfo");
        }
        try {
            Method setPluginInfo = clazz.getMethod("setPluginInfo", new Class[]{Map.class});
            setPluginInfo.setAccessible(true);
            HashMap<String, Object> extraInfo = new HashMap<>();
            extraInfo.put("is_opt_startup", Boolean.valueOf(pluginInstaller.isOptStartUp()));
            extraInfo.put("is_third_plugin", Boolean.valueOf(pluginInstaller.info.isThird));
            extraInfo.put("agile_plugin_name", pluginInstaller.pluginName);
            extraInfo.put("agile_plugin_bridge", new PluginBridge());
            extraInfo.put("dynamic_proxy_enable", Boolean.valueOf(pluginInstaller.isDynamicProxyEnabled()));
            if (pluginInstaller.isDynamicProxyEnabled()) {
                // Copies the resolver's process collection into a new array, so the plugin
                // receives a snapshot.
                extraInfo.put("dynamic_processes", new ArrayList(DynamicProxyManager.getInstance().resolver.processes).toArray());
            }
            setPluginInfo.invoke(pluginInstaller.pluginApplication, new Object[]{extraInfo});
        } catch (Exception e) {
            Log.e(pluginInstaller.logTag, "no setPluginInfo");
        }
        try {
            // attachBaseContext is protected in ContextWrapper, hence getDeclaredMethod and
            // setAccessible.
            Method attachBaseContext = ContextWrapper.class.getDeclaredMethod("attachBaseContext", new Class[]{Context.class});
            attachBaseContext.setAccessible(true);
            attachBaseContext.invoke(pluginInstaller.pluginApplication, new Object[]{baseContext});
            // A Method taken from Application still dispatches to the plugin class's onCreate
            // override.
            Method onCreate = Application.class.getDeclaredMethod("onCreate", new Class[0]);
            onCreate.setAccessible(true);
            onCreate.invoke(pluginInstaller.pluginApplication, new Object[0]);
        } catch (Exception e) {
            throw new AgilePluginException(-105, "init application error.", e);
        }
    }

    /**
     * Third-party plugins always use the dynamic proxy; other plugins use it only when
     * info.dynamicProxyEnable is set.
     */
    public boolean isDynamicProxyEnabled() {
        return this.info.isThird || this.info.dynamicProxyEnable;
    }

    /**
     * Extracts native libraries at most once per version directory: the .mark file records that
     * extraction is done. A lib path that is not a directory, for example because mkdirs failed in
     * getLibPath, raises an IOException that becomes -101.
     */
    public final void ensureLibExtracted() throws AgilePluginException {
        try {
            File libDir = new File(getLibPath());
            if (libDir.isDirectory()) {
                File mark = new File(libDir, ".mark");
                if (!mark.exists()) {
                    File apkFile = new File(getPluginPath());
                    ZipUtils.extractNativeLibs(apkFile, getLibPath());
                    if (!mark.createNewFile()) {
                        throw new IOException("create file: " + apkFile + " fail.");
                    }
                }
            } else {
                throw new IOException("so lib is not a directory");
            }
        } catch (Exception e) {
            throw new AgilePluginException(-101, e);
        }
    }

    /**
     * Bundle plugins get an AssetManager from AssetUtils over the plugin apk and host resources;
     * others reuse the assets of pluginResources. The package id is read from the first
     * resources.arsc entry, and read errors are printed and leave it at 0. The context is then set
     * up with the plugin's display metrics and configuration plus the host resources. It throws
     * NullPointerException when readPackageInfo has not filled pluginResources.
     */
    public final void loadResources(PluginContextWrapper baseContext) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        Resources hostResources = this.hostApplication.getResources();
        Resources resources = this.pluginResources;
        if (resources != null) {
            AssetManager assetManager = this.info.bundle ? AssetUtils.createAssetManager(hostResources, getPluginPath()) : resources.getAssets();
            String apkPath = getPluginPath();
            int packageId = 0;
            if (apkPath != null) {
                InputStream is = null;
                ZipFile zipFile = null;
                try {
                    zipFile = new ZipFile(apkPath);
                    // The package id is read from the apk's resources.arsc
                    Enumeration<? extends ZipEntry> entries = zipFile.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        if (entry != null && "resources.arsc".equals(entry.getName())) {
                            is = zipFile.getInputStream(entry);
                            packageId = CommonUtils.readPackageId(is);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closes both the zip file and the arsc stream; the stream stays null when no
                    // resources.arsc entry was found.
                    CommonUtils.closeQuietly(zipFile);
                    CommonUtils.closeQuietly(is);
                }
            }
            this.packageId = packageId;
            Log.e(this.logTag, "plugin: " + this.pluginName + ", package id: " + this.packageId);
            baseContext.initResources(assetManager, this.pluginResources.getDisplayMetrics(), this.pluginResources.getConfiguration(), hostResources);
            return;
        }
        throw new NullPointerException("resources is null.");
    }

    /**
     * When the current step comes before the given step in compareTo order, it returns false and
     * changes nothing. Otherwise it sets stage 14, hands the state to the callback and returns
     * true.
     */
    public final boolean checkStep(InstallStep step, InstallCallback callback) {
        if (this.installState.step.compareTo(step) < 0) {
            return false;
        }
        this.stage = 14;
        callback.onComplete(this.installState);
        return true;
    }

    /**
     * Depends on installedVersion, so it moves to the default-version apk after resetVersion.
     */
    public final String getPluginPath() {
        return getHelper().getPluginApkPath(this.pluginName, this.installedVersion);
    }

    /**
     * Returns "" when info is null, and may return null when info.path is null; install treats
     * both as no local path.
     */
    public final String getLocalPluginPath() {
        PluginInfo pluginInfo = this.info;
        if (pluginInfo == null) {
            return "";
        }
        return pluginInfo.path;
    }

    /**
     * The check-code file is kept per plugin name, not per version.
     */
    public final String getCheckCodePath() {
        return getHelper().getVersionCodePath(this.pluginName);
    }

    /**
     * Matches getPluginPath whenever installedVersion equals defaultVersion.
     */
    public String getTargetPath() {
        return getHelper().getPluginApkPath(this.pluginName, this.defaultVersion);
    }

    public final PathManager getHelper() {
        return PathManager.getInternalInstance(this.hostApplication);
    }

    /**
     * Returns "<plugin dir>/oat" for the current version and creates it on demand with opened
     * permissions; a failed mkdirs is only logged, and the path is returned anyway.
     */
    public final String getOatPath() {
        String path = getHelper().getPluginDir(this.pluginName, this.installedVersion) + File.separator + "oat";
        File file = new File(path);
        if (!file.exists()) {
            if (file.mkdirs()) {
                PathManager.openPermissions(file);
            } else {
                StringUtils2.appendAndLog(file, StringUtils2.newBuilder("mkdirs for "), " fail.", PathManager.TAG);
            }
        }
        return path;
    }

    /**
     * Returns "<plugin dir>/lib/<cpu abi>" and creates it when missing, so calling it again after
     * a delete leaves a fresh empty directory.
     */
    public final String getLibPath() {
        String path = getHelper().getPluginDir(this.pluginName, this.installedVersion) + File.separator + "lib" + File.separator + CommonUtils.getCpuAbi();
        File file = new File(path);
        if (!file.exists()) {
            if (file.mkdirs()) {
                PathManager.openPermissions(file);
            } else {
                StringUtils2.appendAndLog(file, StringUtils2.newBuilder("mkdirs for "), " fail.", PathManager.TAG);
            }
        }
        return path;
    }

    /**
     * rollback runs after advanceStep and sets installState.step to INSTALL_NOP, so the callback
     * gets step INSTALL_NOP with errorCode and error filled in.
     */
    public final void reportFailure(AgilePluginException ex, InstallCallback installCallback) {
        this.stage = 15;
        this.installState.advanceStep(InstallStep.INSTALL_FAIL);
        this.installState.errorCode = ex.exceptionId;
        this.installState.error = ex;
        rollback();
        installCallback.onComplete(this.installState);
    }

    /**
     * Checks and pre-builds the installed-version apk, returning 2 on success. The failure codes
     * are -200 when the apk is missing, -203 when its archive info is unreadable or its
     * versionCode differs from installedVersion, -201 when library extraction fails, and -202 when
     * there is no parent loader or dex install fails. Every failure rolls back first. For example,
     * with installedVersion "12", an apk with versionCode 13 returns -203.
     */
    public int prepare() {
        boolean apkExists = new File(getPluginPath()).exists();
        if (!apkExists) {
            rollback();
            return -200;
        }
        PackageInfo archiveInfo = this.hostApplication.getPackageManager().getPackageArchiveInfo(getPluginPath(), 0);
        // packageInfo is overwritten with the archive info even when the check below fails.
        this.packageInfo = archiveInfo;
        boolean versionMismatch = archiveInfo == null ? true : !String.valueOf(archiveInfo.versionCode).equals(this.installedVersion);
        if (versionMismatch) {
            rollback();
            return -203;
        }
        // Deletes the lib directory, and the getLibPath call below creates it again empty, so
        // extraction starts from nothing.
        CommonUtils.deleteFilePath(getLibPath(), null);
        File libDir = new File(getLibPath());
        boolean extractSoFiles = libDir.isDirectory();
        if (extractSoFiles) {
            File file = new File(getPluginPath());
            try {
                ZipUtils.extractNativeLibs(file, getLibPath());
                // Success depends on creating .mark, which ensureLibExtracted later reads as
                // extraction already done.
                extractSoFiles = new File(libDir, ".mark").createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
                extractSoFiles = false;
            }
        }
        if (!extractSoFiles) {
            rollback();
            return -201;
        }
        boolean dexInstalled = false;
        ClassLoader classLoader = this.parentClassLoader;
        if (classLoader != null) {
            try {
                // Clears the oat directory before dex install; the loader built here is a local
                // and is dropped afterwards.
                CommonUtils.deleteFilePath(getOatPath(), null);
                PluginClassLoader loader = new PluginClassLoader(getPluginPath(), getOatPath(), getLibPath(), classLoader);
                MultiDexInstaller.install(this.hostApplication, getPluginPath(), getOatPath(), loader, this.pluginName);
                dexInstalled = true;
            } catch (Exception e) {
                Log.e(this.logTag, "prepare plugin dex fail: ", e);
            }
        }
        if (dexInstalled) {
            return 2;
        }
        rollback();
        return -202;
    }

    /**
     * Renames the version directory to the part of its name before the first '-', or to "0" when
     * the name has no '-'. For example, "12-3" becomes "12" and "12" becomes "0". "12-" also
     * becomes "0", because split drops trailing empty parts. Returns false when there is no
     * directory or the rename fails.
     */
    public boolean restoreBaseName() {
        boolean renameSucc = false;
        File dir = CommonUtils.getVersionDir(this.hostApplication, this.pluginName);
        if (dir != null) {
            String[] result = dir.getName().split("-");
            String renameDst = "0";
            if (result.length != 1) {
                renameDst = result[0];
            }
            renameSucc = dir.renameTo(new File(dir.getParent(), renameDst));
        }
        return renameSucc;
    }

    public boolean deleteVersionFile() {
        boolean delSucc = false;
        File dir = CommonUtils.getVersionDir(this.hostApplication, this.pluginName);
        if (dir != null) {
            // File.delete removes only a file or an empty directory.
            delSucc = dir.delete();
            if (delSucc && CommonUtils.getVersionDir(this.hostApplication, this.pluginName) == null) {
                delSucc = false;
            }
        }
        return delSucc;
    }

    public final boolean rollback() {
        this.installState.step = InstallStep.INSTALL_NOP;
        // The && stops early: restoreBaseName runs only when deleting the current version's plugin
        // directory succeeded.
        return CommonUtils.deleteFilePath(getHelper().getPluginDir(this.pluginName, this.installedVersion), null) && restoreBaseName();
    }

    public final boolean resetVersion() {
        // Set first, so the deletions below and any later path lookups use the default version;
        // only the result of deleteVersionFile is returned.
        this.installedVersion = this.defaultVersion;
        CommonUtils.deleteFilePath(getHelper().getExecuteSubDir(this.pluginName), null);
        return deleteVersionFile();
    }

    /**
     * Receives the shared InstallProgress from checkStep and reportFailure.
     */
    public interface InstallCallback {
        void onComplete(InstallProgress state);
    }
}
