package com.netease.android.cloudgame.application;

import android.app.Application;

/**
 * The Application of the manifest: fills CGApp and registers the game launcher.
 */
public class CGApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CGApp.init(this);
    }
}
