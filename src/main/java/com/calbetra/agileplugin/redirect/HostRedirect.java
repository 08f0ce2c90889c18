package com.calbetra.agileplugin.redirect;

import android.app.Application;
import android.content.Context;

/** The host application, for plugin code that needs the host's resources or context. */
public class HostRedirect {
    public static Application application;

    public static void init(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }

    public static Context getContext() {
        return application;
    }
}
