/*
 * Stand-in for the native WebRTC library org.webrtcncg (no native code runs on this JVM):
 * plain Java with only the members the app calls.
 */
package org.webrtcncg;

import android.util.Log;

public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    public static Loggable loggable;
    public static Severity loggableSeverity = Severity.LS_INFO;

    public static void injectLoggable(Loggable injected, Severity severity) {
        loggable = injected;
        loggableSeverity = severity;
    }

    public static void log(Severity severity, String tag, String message) {
        Loggable l = loggable;
        if (l != null) {
            if (severity.ordinal() >= loggableSeverity.ordinal()) {
                l.onLogMessage(message, severity, tag);
            }
            return;
        }
        Log.println(severity == Severity.LS_ERROR ? Log.ERROR : severity == Severity.LS_WARNING ? Log.WARN : Log.INFO, tag, message);
    }

    public static void e(String tag, String message, Throwable e) {
        log(Severity.LS_ERROR, tag, message + ": " + Log.getStackTraceString(e));
    }
}
