/*
 * Holds one crash as a record: six values fixed at construction, plus a matched filter name and a
 * sent flag that can be set afterwards. javaCrash builds the record from a thread and a throwable,
 * capturing the time and the full printed stack.
 */
package com.alibaba.cloudgame.crash.info;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * One crash: its type ("JavaCrash" for an uncaught exception), time, thread, process and stack.
 */
public class CrashInfo {
    public static final String TYPE_JAVA = "JavaCrash";

    private final String crashType;
    private final long crashTime;
    private final String event;
    private final String processName;
    private final String threadName;
    private final String crashStack;
    /**
     * Null until setMatchedFilter is called.
     */
    private String matchedFilter;
    /**
     * Starts false; markSent only turns it true, never back.
     */
    private boolean sent;

    public CrashInfo(String crashType, long crashTime, String event, String processName, String threadName, String crashStack) {
        this.crashType = crashType;
        this.crashTime = crashTime;
        this.event = event;
        this.processName = processName;
        this.threadName = threadName;
        this.crashStack = crashStack;
    }

    /** A Java crash of the given thread; the event is the exception's first line. */
    public static CrashInfo javaCrash(Thread thread, Throwable throwable, String processName) {
        StringWriter stack = new StringWriter();
        // printStackTrace writes the exception, its frames and any causes into the buffer, so the
        // whole trace is kept as text.
        throwable.printStackTrace(new PrintWriter(stack));
        // The event is throwable.toString(): the class name, followed by ": " and the message when
        // there is one; the time is wall-clock milliseconds at capture.
        return new CrashInfo(TYPE_JAVA, System.currentTimeMillis(), throwable.toString(), processName,
                thread == null ? "" : thread.getName(), stack.toString());
    }

    public String getCrashType() {
        return crashType;
    }

    public long getCrashTime() {
        return crashTime;
    }

    public String getEvent() {
        return event;
    }

    public String getProcessName() {
        return processName;
    }

    public String getThreadName() {
        return threadName;
    }

    public String getCrashStack() {
        return crashStack;
    }

    public String getMatchedFilter() {
        return matchedFilter;
    }

    public void setMatchedFilter(String matchedFilter) {
        this.matchedFilter = matchedFilter;
    }

    public boolean isSent() {
        return sent;
    }

    public void markSent() {
        sent = true;
    }

    @Override
    public String toString() {
        // Omits the stack text.
        return "CrashInfo{type=" + crashType + ", time=" + crashTime + ", event=" + event + ", process=" + processName
                + ", thread=" + threadName + ", filter=" + matchedFilter + ", sent=" + sent + "}";
    }
}
