/*
 * Declares the callbacks for a plugin start that fails, succeeds or is suspended, each receiving
 * the install progress.
 */
package app.plugin.core;

import app.plugin.launch.InstallProgress;

/**
 * 插件启动监听
 */
public interface InitListener {
    void onInitFailure(InstallProgress progress);

    void onInitSuccess(InstallProgress progress);

    void onInitSuspend(InstallProgress progress);
}
