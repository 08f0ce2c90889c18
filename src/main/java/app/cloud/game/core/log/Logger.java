/*
 * Wraps android.util.Log so callers can pass any object as the tag and any number of message
 * parts. Each level method turns the tag into text with String.valueOf, so a null tag logs as
 * "null", and joins the parts with single spaces. The String-typed helpers and the logException
 * forms forward to these same methods. init only stores the directory and logs its arguments.
 */
package app.cloud.game.core.log;

import android.util.Log;

/**
 * The app's logger over android.util.Log. A tag may be any object (a view's tag, say); the
 * messages after it are joined with spaces.
 */
public final class Logger {
    private static String logDir;

    private Logger() {
    }

    /** Remembers where the log files of this install go. */
    public static void init(String dir, String appInstallPath, String name) {
        // Kept in a static field; a later call replaces it.
        logDir = dir;
        Log.i("Logger", "init " + dir + " " + appInstallPath + " " + name);
    }

    public static void verbose(Object tag, Object... messages) {
        Log.v(String.valueOf(tag), join(messages));
    }

    public static void debug(Object tag, Object... messages) {
        Log.d(String.valueOf(tag), join(messages));
    }

    public static void info(Object tag, Object... messages) {
        Log.i(String.valueOf(tag), join(messages));
    }

    public static void warn(Object tag, Object... messages) {
        Log.w(String.valueOf(tag), join(messages));
    }

    public static void error(Object tag, Object... messages) {
        Log.e(String.valueOf(tag), join(messages));
    }

    /**
     * Logs under the fixed tag "Logger" with the throwable's stack trace, as does
     * exception(Throwable).
     */
    public static void error(Throwable t) {
        Log.e("Logger", "error", t);
    }

    public static void debugMessage(String tag, String message) {
        debug(tag, message);
    }

    public static void infoMessage(String tag, String message) {
        info(tag, message);
    }

    public static void errorMessage(String tag, String message) {
        error(tag, message);
    }

    public static void exception(Throwable t) {
        Log.e("Logger", "exception", t);
    }

    public static void exception(String tag, Throwable t) {
        Log.e(tag, "exception", t);
    }

    public static void logException(Throwable t) {
        exception(t);
    }

    public static void logException(String tag, Throwable t) {
        exception(tag, t);
    }

    /**
     * Puts a space before a part only when the builder already holds text, so an empty first part
     * adds no space: ("", "a") gives "a", while ("fetch", 404, null) gives "fetch 404 null". No
     * parts give "".
     */
    private static String join(Object[] messages) {
        StringBuilder builder = new StringBuilder();
        for (Object message : messages) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(message);
        }
        return builder.toString();
    }
}
