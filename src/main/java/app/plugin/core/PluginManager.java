/*
 * Keeps one shared registry of plugin installers keyed by plugin id and drives their install and
 * update scheduling. addPlugin registers a plugin through loadPlugins; installOrDefer then either
 * queues the request in pendingTasks or calls installPlugin, and loadPlugins later starts queued
 * requests whose plugin has become registered. installPlugin records init and update listeners and
 * runs the install steps in a task on RunQueue, reporting the result to init listeners through an
 * InstallCallback. After any result but stage 14, that callback calls checkAndScheduleUpdate,
 * which posts an InstallTask to the main handler in the one process allowed to update.
 */
package app.plugin.core;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.calbetra.agileplugin.entity.InstallStep;
import com.calbetra.agileplugin.exception.AgilePluginException;

import app.plugin.launch.ErrorInfo;
import app.plugin.launch.InstallProgress;
import app.plugin.launch.PluginInfo;
import app.plugin.start.DynamicProxyManager;
import app.plugin.track.Event;
import app.plugin.track.EventDispatcher;
import app.plugin.task.RunQueue;
import app.plugin.util.Config;
import app.plugin.util.Md5Utils;
import app.plugin.util.ProcessUtils;
import app.plugin.util2.CommonUtils;
import app.storage.path.PathManager;
import app.update.UpdateListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Obtained through getInstance. The plugins map doubles as the lock for registration and for the
 * pending queue. Per-plugin init listener lists are changed inside tasks enqueued on RunQueue
 * under the plugin id.
 */
public class PluginManager {

    /**
     * Milliseconds between update checks; 7200000 ms is two hours. UpdateTask reposts the check
     * after this long on a success not of kind 1, and after half of it on a failure.
     */
    public int updateInterval = 7200000;

    /**
     * Created lazily by getInstance with double-checked locking. Being volatile lets other threads
     * see a fully built instance.
     */
    public static volatile PluginManager instance;
    public ViewProvider viewProvider = null;
    /**
     * Bound to the main looper, so InstallTask and its offline retries run on the main thread.
     * removeCallbacks on it cancels a scheduled check.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public AgilePluginException lastError = null;
    /**
     * While false, installOrDefer queues requests for plugins not yet registered. Once true, such
     * requests go straight to installPlugin, which reports failure for an unknown id.
     */
    public boolean ready = false;

    /**
     * Install requests waiting for their plugin to be registered. They are read and changed only
     * while holding the plugins lock.
     */
    public final List<PendingInstall> pendingTasks = new ArrayList<>();

    public ConcurrentHashMap<String, ArrayList<InitListener>> initListeners = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, ArrayList<UpdateListener>> updateListeners = new ConcurrentHashMap<>();
    /**
     * One installer per plugin id. Entries are added only in loadPlugins and never replaced there,
     * so an id keeps its first installer.
     */
    public final HashMap<String /**The pluginId*/, PluginInstaller> plugins = new HashMap<>();
    /**
     * The last failing InstallProgress per plugin id. It is stored when an install ends at a stage
     * other than 12 or 14, and removed when one ends at 12.
     */
    public HashMap<String, InstallProgress> installErrors = new HashMap<>();
    /**
     * Update results of kind 1, appended by UpdateTask's success listener.
     */
    public ArrayList<ErrorInfo> pendingUpdates = new ArrayList<>();

    /**
     * Handed to new installers by addPlugin and used by checkAndScheduleUpdate to read the process
     * name. The non-dynamic branch there calls getPackageName on it, so it has to be set before an
     * install completes.
     */
    public Application application;
    public ClassLoader classLoader;

    public static PluginManager getInstance() {
        if (instance == null) {
            synchronized (PluginManager.class) {
                if (instance == null) {
                    instance = new PluginManager();
                }
            }
        }
        return instance;
    }

    public PluginInstaller getPlugin(String pluginId) {
        return plugins.get(pluginId);
    }

    /**
     * Starts at 11, so a null id or an unregistered plugin counts as not initialized. Only an
     * installer at stage 12 returns true.
     */
    public boolean isPluginInitialized(String pluginId) {
        int stage = 11;
        if (pluginId != null) {
            PluginInstaller installer = plugins.get(pluginId);
            if (installer != null) {
                stage = installer.stage;
            }
        }
        return stage == 12;
    }

    /**
     * Schedules an update check for the plugin, only from the process that is allowed to update it.
     */
    public static void checkAndScheduleUpdate(PluginManager manager, Context context, PluginInstaller installer) {
        // pluginName is the same string used as the key in plugins, so InstallTask can look the
        // installer up again by it.
        String pluginId = installer.pluginName;
        PluginInfo info = installer.info;
        if (info.bundle) {
            Log.e(CommonUtils.formatTag(pluginId), "is bundle, do not update.");
            return;
        }
        // With dynamic proxy on, only the process whose name equals the first entry of the
        // resolver's process list may update. An exception while resolving leaves
        // isDynamicMainProcess false, so no check is scheduled.
        if (info.dynamicProxyEnable) {
            Application app = manager.application;
            boolean isDynamicMainProcess = false;
            try {
                List<String> processes = DynamicProxyManager.getInstance().resolver.processes;
                if (processes != null && processes.size() > 0) {
                    String processName = ProcessUtils.getProcessName(app);
                    if (processName != null && processName.equals(processes.get(0))) {
                        isDynamicMainProcess = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!isDynamicMainProcess) {
                Log.e(CommonUtils.formatTag(installer.pluginName), "is not dynamic main process, do not update.");
                return;
            }
        } else {
            Context app = manager.application;
            // Without dynamic proxy, only the process named like the package may update.
            if (!ProcessUtils.getProcessName(app).equals(app.getPackageName())) {
                Log.e(CommonUtils.formatTag(installer.pluginName), "is not main process, do not update.");
                return;
            }
        }
        // Stored on the installer so installPlugin can cancel it and UpdateTask can repost it. The
        // first check runs 15 seconds after this call.
        InstallTask task = new InstallTask(manager, context, installer, pluginId);
        installer.updateCheckTask = task;
        manager.mainHandler.postDelayed(task, 15000L);
    }

    /**
     * add one plugin to install queue
     * 添加一个插件安装任务
     */
    public void addPlugin(PluginInfo pluginInfo, InstallStep step, InitListener initListener, UpdateListener updateListener) {
        // loadPlugins takes the same lock again, which Java monitors allow. installOrDefer runs
        // after the lock is released.
        synchronized (plugins) {
            if (!plugins.containsKey(pluginInfo.name)) {
                // A one-element list lets loadPlugins also start any pending request already
                // queued for this plugin.
                ArrayList<PluginInfo> pluginInfos = new ArrayList<>(1);
                pluginInfos.add(pluginInfo);
                loadPlugins(pluginInfos, application, classLoader);
            }
        }
        installOrDefer(pluginInfo.name, step, initListener, updateListener);
    }

    public void installOrDefer(String pluginId, InstallStep step, InitListener initListener, UpdateListener updateListener) {
        synchronized (plugins) {
            // A request is queued only when its plugin is unknown and ready is false. For example,
            // an unregistered id arriving before ready is set waits in pendingTasks. The same id
            // arriving after ready goes to installPlugin and fails there.
            if (!plugins.containsKey(pluginId) && !ready) {
                PendingInstall pending = new PendingInstall(pluginId, step, initListener, updateListener);
                pendingTasks.add(pending);
                return;
            }
        }
        // Called outside the lock; installPlugin itself hands the work to RunQueue.
        installPlugin(pluginId, step, initListener, updateListener);
    }

    /**
     * Adds an installer for each new name and leaves existing ones alone, so duplicate names in
     * the list give a single installer.
     */
    public final void loadPlugins(List<PluginInfo> pluginInfos, Application application, ClassLoader loader) {
        synchronized (plugins) {
            for (PluginInfo pluginInfo : pluginInfos) {
                if (!plugins.containsKey(pluginInfo.name)) {
                    PluginInstaller installer = new PluginInstaller(loader, application, pluginInfo.name, pluginInfo);
                    plugins.put(pluginInfo.name, installer);
                }
            }
            // start the installs that were waiting for their plugin
            Iterator<PendingInstall> iterator = pendingTasks.iterator();
            while (iterator.hasNext()) {
                PendingInstall pending = iterator.next();
                if (plugins.containsKey(pending.pluginId)) {
                    installPlugin(pending.pluginId, pending.step, pending.initListener, pending.updateListener);
                    // Removing through the iterator lets the list shrink during the loop without a
                    // ConcurrentModificationException.
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Returns quickly: an unknown id fails at once through initListener with a bare
     * InstallProgress, and otherwise the work runs in a task enqueued on RunQueue under the plugin
     * id.
     */
    public final void installPlugin(final String pluginId, final InstallStep step, final InitListener initListener, final UpdateListener updateListener) {
        final PluginInstaller installer = plugins.get(pluginId);
        if (installer == null) {
            Log.e(CommonUtils.formatTag(pluginId), "install plugin fail, can not find the plugin.");
            if (initListener != null) {
                initListener.onInitFailure(new InstallProgress(pluginId));
            }
            return;
        }
        EventDispatcher.dispatch(Event.create(pluginId, 6, installer.installState));
        RunQueue.enqueue(pluginId, new Runnable() {
            @Override
            public void run() {
                String name = installer.pluginName;
                if (initListener != null) {
                    // A listener already in the list is neither added again nor called back now.
                    ArrayList<InitListener> listeners = initListeners.containsKey(name) ? initListeners.get(name) : null;
                    if (listeners == null || !listeners.contains(initListener)) {
                        PluginInstaller current = plugins.get(name);
                        int currentStage = current != null ? current.stage : 0;
                        // An installed plugin calls the listener back at once and does not store
                        // it, so that listener hears no later results.
                        if (currentStage == 12) {
                            initListener.onInitSuccess(current.installState);
                        } else {
                            // At stage 14 the listener hears onInitSuspend now and is also stored,
                            // so it hears the result of a later run.
                            if (currentStage == 14) {
                                initListener.onInitSuspend(current.installState);
                            }
                            if (initListeners.containsKey(name)) {
                                listeners = initListeners.get(name);
                            }
                            if (listeners == null) {
                                listeners = new ArrayList<>();
                                initListeners.put(name, listeners);
                            }
                            listeners.add(initListener);
                        }
                    }
                }
                if (updateListener != null) {
                    // Synchronized because UpdateTask iterates these lists while holding the same
                    // lock.
                    synchronized (updateListeners) {
                        ArrayList<UpdateListener> listeners = updateListeners.containsKey(name) ? updateListeners.get(name) : null;
                        if (listeners == null || !listeners.contains(updateListener)) {
                            if (updateListeners.containsKey(name)) {
                                listeners = updateListeners.get(name);
                            }
                            if (listeners == null) {
                                listeners = new ArrayList<>();
                                updateListeners.put(name, listeners);
                            }
                            listeners.add(updateListener);
                        }
                    }
                }
                // Listeners are registered above for every stage, so a caller arriving while an
                // install is running still hears its result through the callback.
                int stage = installer.stage;
                // skip plugins that are installed (12) or installing (13)
                if (stage != 14 && stage != 15 && stage != 11) {
                    return;
                }
                final Context hostApplication = installer.hostApplication.getApplicationContext();
                // A scheduled update check is cancelled so it cannot start during this run. The
                // callback schedules a fresh one afterwards.
                Runnable updateCheckTask = installer.updateCheckTask;
                if (updateCheckTask != null) {
                    mainHandler.removeCallbacks(updateCheckTask);
                }
                // Chooses success, suspend or failure from the installer's stage after the run,
                // not from the state passed in.
                PluginInstaller.InstallCallback callback = new PluginInstaller.InstallCallback() {
                    @Override
                    public void onComplete(InstallProgress state) {
                        try {
                            int resultStage = installer.stage;
                            if (resultStage == 12) {
                                installErrors.remove(pluginId);

                                if (initListeners.containsKey(pluginId)) {
                                    ArrayList<InitListener> listeners = initListeners.get(pluginId);
                                    if (listeners != null) {
                                        for (InitListener listener : listeners) {
                                            listener.onInitSuccess(state);
                                        }
                                    }
                                }
                                EventDispatcher.dispatch(Event.create(pluginId, 4, state));
                            } else if (resultStage == 14) {
                                if (initListeners.containsKey(pluginId)) {
                                    ArrayList<InitListener> listeners = initListeners.get(pluginId);
                                    if (listeners != null) {
                                        for (InitListener listener : listeners) {
                                            listener.onInitSuspend(state);
                                        }
                                    }
                                }
                            } else {
                                installErrors.put(pluginId, state);
                                Log.e(CommonUtils.formatTag(pluginId), "install plugin fail, error code: "
                                        + state.errorCode, state.error);

                                if (initListeners.containsKey(pluginId)) {
                                    ArrayList<InitListener> listeners = initListeners.get(pluginId);
                                    if (listeners != null) {
                                        for (InitListener listener : listeners) {
                                            listener.onInitFailure(state);
                                        }
                                    }
                                }
                                EventDispatcher.dispatch(Event.create(pluginId, 4, state));
                            }
                            // Updates are scheduled after success or failure, but not while
                            // suspended at 14.
                            if (resultStage != 14) {
                                checkAndScheduleUpdate(PluginManager.this, hostApplication, installer);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                // When the state has already reached the requested step, the callback runs with
                // the current stage and no step runs again.
                if (installer.installState.step.compareTo(step) >= 0) {
                    callback.onComplete(installer.installState);
                    return;
                }
                installer.installState.advanceStep(InstallStep.INSTALL_PRE_INIT);
                // Stage 13 makes a later call for this plugin return at the stage check until the
                // run ends.
                installer.stage = 13;
                // in debug mode a local apk replaces the packaged one
                if (Config.debug) {
                    PluginInfo info = installer.info;
                    if (info != null) {
                        String apkName = TextUtils.isEmpty(info.file)
                                ? installer.pluginName + ".apk" : installer.info.file;
                        String debugApkPath = PathManager.getPluginDir() + File.separator + apkName;
                        File debugApk = new File(debugApkPath);
                        if (debugApk.exists() && debugApk.isFile()) {
                            PluginInfo currentInfo = installer.info;
                            if (currentInfo != null) {
                                currentInfo.path = debugApkPath;
                            }
                            // When a check code file exists, a null md5 sends the comparison below
                            // down the branch that hashes the apk itself.
                            installer.info.md5 = null;
                            installer.debugApk = true;
                        }
                    }
                }
                String md5 = "";
                String checkCode = null;
                // The file's first 32 bytes, read as text, are compared with info.md5, or with the
                // apk's computed md5 when info.md5 is null. A mismatch resets the version, and a
                // missing file counts as a first install.
                if (new File(installer.getCheckCodePath()).exists()) {
                    Context context = installer.hostApplication;
                    String checkCodePath = installer.getCheckCodePath();
                    InputStream stream = null;
                    try {
                        if (checkCodePath.startsWith("asset://")) {
                            String assetPath = checkCodePath.replace("asset://", "");
                            stream = context.getAssets().open(assetPath);
                        } else {
                            stream = new FileInputStream(new File(checkCodePath));
                        }
                        byte[] buffer = new byte[32];
                        // Reads up to 32 bytes in one call, the length of a hex md5 string, and
                        // decodes the whole buffer as UTF-8.
                        stream.read(buffer, 0, 32);
                        checkCode = new String(buffer, "utf-8");
                    } catch (IOException e) {
                        Log.e("APlugin", "get check code error: ", e);
                    } finally {
                        CommonUtils.closeQuietly(stream);
                    }
                    String infoMd5 = installer.info.md5;
                    if (infoMd5 != null) {
                        if (!infoMd5.equals(checkCode)) {
                            installer.resetVersion();
                            Log.e(installer.logTag, "base apk file has change, reset plugin version to " + installer.installedVersion);
                        }
                    } else {
                        Log.e(installer.logTag, "no md5 in plugin info.");
                        Context apkContext = installer.hostApplication;
                        String apkPath = installer.getLocalPluginPath();
                        if (apkContext != null && apkPath != null) {
                            try {
                                InputStream apkStream;
                                if (apkPath.startsWith("asset://")) {
                                    String assetPath = apkPath.replace("asset://", "");
                                    apkStream = apkContext.getAssets().open(assetPath);
                                } else {
                                    apkStream = new FileInputStream(new File(apkPath));
                                }
                                md5 = Md5Utils.getMd5(apkStream);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (!md5.equals(checkCode)) {
                            installer.resetVersion();
                            Log.e(installer.logTag, "base apk file has change, reset plugin version to " + installer.installedVersion);
                        }
                    }
                } else {
                    installer.resetVersion();
                    Log.e(installer.logTag, "is first install app, reset plugin version to " + installer.installedVersion);
                }
                // remove old files, keeping the current version
                HashSet<String> keep = new HashSet<>();
                // Kept are the directory of the installed version, the target path when info has
                // no explicit path, and the check code file. Everything else under the plugin's
                // execute directory is deleted.
                keep.add(installer.getHelper().getPluginDir(installer.pluginName, installer.installedVersion));
                if (TextUtils.isEmpty(installer.info.path)) {
                    keep.add(installer.getTargetPath());
                }
                keep.add(installer.getCheckCodePath());
                Application app = installer.hostApplication;
                String installName = installer.pluginName;
                String version = installer.installedVersion;
                File installDir = CommonUtils.getInstallDir(app, installName);
                if (installDir != null) {
                    // The install directory is renamed to the installed version's name in the same
                    // parent before the cleanup runs.
                    installDir.renameTo(new File(installDir.getParent(), version));
                }
                CommonUtils.deleteExcept(installer.getHelper().getExecuteSubDir(installer.pluginName), keep);
                // version is overwritten with the installed version. "0" means nothing is
                // installed, so defaultVersion is used.
                if ("0".equals(installer.installedVersion = CommonUtils.getInstalledVersion(installer.hostApplication, installer.pluginName))) {
                    installer.installedVersion = installer.defaultVersion;
                }
                // Steps run in a fixed order: apk, package info, loaded apk (dynamic proxy only),
                // so, dex, context. Each runs only if the state is still before it, so a resumed
                // run skips finished steps. checkStep ends the run once the requested step is
                // done.
                try {
                    if (installer.installState.step.compareTo(InstallStep.INSTALL_APK) < 0) {
                        installer.installState.advanceStep(InstallStep.INSTALL_APK);
                        installer.install();
                        if (installer.checkStep(step, callback)) {
                            return;
                        }
                    }
                    if (installer.installState.step.compareTo(InstallStep.INSTALL_PACKAGE_INFO) < 0) {
                        installer.installState.advanceStep(InstallStep.INSTALL_PACKAGE_INFO);
                        installer.readPackageInfo();
                        if (installer.checkStep(step, callback)) {
                            return;
                        }
                    }
                    // The loaded-apk step runs only for dynamic-proxy plugins. Otherwise the state
                    // moves from package info straight to so.
                    if (installer.isDynamicProxyEnabled()) {
                        Log.e(installer.logTag, "this plugin support dynamic proxy.");
                        if (installer.installState.step.compareTo(InstallStep.INSTALL_LOADED_APK) < 0) {
                            installer.installState.advanceStep(InstallStep.INSTALL_LOADED_APK);
                            installer.loadPluginPackage();
                            if (installer.checkStep(step, callback)) {
                                return;
                            }
                        }
                    }
                    if (installer.installState.step.compareTo(InstallStep.INSTALL_SO) < 0) {
                        installer.installState.advanceStep(InstallStep.INSTALL_SO);
                        installer.ensureLibExtracted();
                        if (installer.checkStep(step, callback)) {
                            return;
                        }
                    }
                    if (installer.installState.step.compareTo(InstallStep.INSTALL_DEX) < 0) {
                        installer.installState.advanceStep(InstallStep.INSTALL_DEX);
                        installer.installDex();
                        if (installer.checkStep(step, callback)) {
                            return;
                        }
                    }
                    if (installer.installState.step.compareTo(InstallStep.INSTALL_CONTEXT) < 0) {
                        installer.installState.advanceStep(InstallStep.INSTALL_CONTEXT);
                        installer.pluginContext = installer.createPluginContext();
                        if (installer.checkStep(step, callback)) {
                            return;
                        }
                    }
                } catch (AgilePluginException e) {
                    installer.reportFailure(e, callback);
                    return;
                } catch (Exception e) {
                    installer.reportFailure(new AgilePluginException(-1000, e), callback);
                    return;
                }
                // Reached only when every step ran without reaching the target early. Finishing is
                // posted to RunQueue.mainHandler.
                RunQueue.mainHandler.post(new InstallFinishTask(installer, callback));
            }
        });
    }

    /**
     * Removal goes through RunQueue under the plugin id, the same way registration does in
     * installPlugin, instead of touching the list directly. An unknown plugin or a null listener
     * is ignored.
     */
    public void removeInitListener(final String pluginId, final InitListener initListener) {
        PluginInstaller plugin = plugins.get(pluginId);
        if (plugin == null) {
            return;
        }
        if (initListener != null) {
            RunQueue.enqueue(pluginId, new Runnable() {
                @Override
                public void run() {
                    if (initListeners.containsKey(pluginId)) {
                        ArrayList<InitListener> listeners = initListeners.get(pluginId);
                        if (listeners != null) {
                            listeners.remove(initListener);
                        }
                    }
                }
            });
        }
    }

    /**
     * Holds one deferred installPlugin call until loadPlugins registers its plugin.
     */
    public static class PendingInstall {
        public String pluginId;
        public InitListener initListener;
        public UpdateListener updateListener;
        public InstallStep step;

        public PendingInstall(String pluginId, InstallStep step, InitListener initListener, UpdateListener updateListener){
            this.pluginId = pluginId;
            this.initListener = initListener;
            this.updateListener = updateListener;
            this.step = step;
        }

        /**
         * Equality uses pluginId only, so two requests for one plugin with different steps or
         * listeners compare equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof PendingInstall)) {
                return false;
            }
            PendingInstall that = (PendingInstall) obj;
            return this.pluginId == null
                    ? that.pluginId == null
                    : this.pluginId.equals(that.pluginId);
        }
    }

}
