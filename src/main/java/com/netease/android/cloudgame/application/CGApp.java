package com.netease.android.cloudgame.application;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import app.cloud.game.core.ui.dialog.DialogManager;

/**
 * The app's global handles: the running Application, its context, resources and main handler.
 * CGApplication, the Application that the manifest names, fills it in at start.
 */
public final class CGApp {
    public static final CGApp INSTANCE = new CGApp();
    private static Application application;
    private static Handler mainHandler;

    private CGApp() {
    }

    static void init(Application app) {
        application = app;
        mainHandler = new Handler(Looper.getMainLooper());
        DialogManager.install(app);
    }

    public static Application getApplication() {
        return application;
    }

    public static Context getContext() {
        return application;
    }

    public static Context getAppContext() {
        return application.getApplicationContext();
    }

    public static Resources getResources() {
        return application.getResources();
    }

    public static Resources getAppResources() {
        return application.getResources();
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }
}
