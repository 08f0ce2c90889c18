package app.cloud.game.core.report;

import android.content.Context;

import com.netease.android.cloudgame.application.CGApp;
import com.netease.android.cloudgame.enhance.analysis.ReporterImpl;

import app.net.CGService;

/** Hands out the app's one reporter. */
public final class ReporterFactory {
    private static final ReporterImpl REPORTER = new ReporterImpl();

    private ReporterFactory() {
    }

    public static ReporterImpl getReporter() {
        return REPORTER;
    }

    public static Context getContext() {
        return CGApp.getAppContext();
    }

    /** The host that reports and API calls go to. */
    public static String getServer() {
        return CGService.current.getHost();
    }
}
