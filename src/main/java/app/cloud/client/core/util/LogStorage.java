package app.cloud.client.core.util;

import android.content.Context;

import com.netease.android.cloudgame.application.CGApp;

import java.io.File;

/**
 * Where the app's log files go.
 */
public final class LogStorage {
    public static final LogStorage INSTANCE = new LogStorage();

    private LogStorage() {
    }

    /** The "log" folder in the app's external files (when asked and there) or its internal files. */
    public File getLogDir(boolean external) {
        Context context = CGApp.getContext();
        File base = external ? context.getExternalFilesDir(null) : null;
        File dir = new File(base != null ? base : context.getFilesDir(), "log");
        dir.mkdirs();
        return dir;
    }
}
