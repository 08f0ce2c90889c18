/*
 * Holds one plugin's state: its name, its listeners, an install attempt count, and the flags that
 * decide whether it counts as ready.
 */
package com.alibaba.cloudgame.plugin;

import app.plugin.core.InitListener;
import app.update.UpdateListener;

import java.io.Serializable;

public class CGPluginDataObj implements Serializable {
    public static final int MAX_TRY_INIT_PLUGIN_COUNT = 2;

    public boolean mIsPluginReady = false;
    public int mCurrentInstallCount = 1;
    public boolean mExcludePlugin = false;
    public boolean mNotDependentPlugin = false;

    public String mPluginName;
    public InitListener mPluginInitListener;
    public UpdateListener mPluginUpdateListener;

    public boolean isPluginReady() {
        // An excluded or not-depended-on plugin counts as ready even if it was never initialized.
        return mExcludePlugin || mIsPluginReady || mNotDependentPlugin;
    }

    public boolean needTryAgain() {
        // This is true only while the count is below 2, so from the initial 1 it allows one more
        // attempt.
        return mCurrentInstallCount < MAX_TRY_INIT_PLUGIN_COUNT;
    }
}
