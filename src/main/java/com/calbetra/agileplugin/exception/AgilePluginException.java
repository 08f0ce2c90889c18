package com.calbetra.agileplugin.exception;

/**
 * A failed plugin step; exceptionId is its code (-100 apk, -101 so, -102 dex, -103 context,
 * -104 package info, -105 application, -107 manifest, -300/-301 registry, -1000 unexpected).
 */
public class AgilePluginException extends Exception {
    public final int exceptionId;

    public AgilePluginException(int exceptionId, Throwable cause) {
        super("agile plugin error " + exceptionId, cause);
        this.exceptionId = exceptionId;
    }

    public AgilePluginException(int exceptionId, String message, Throwable cause) {
        super(message, cause);
        this.exceptionId = exceptionId;
    }
}
