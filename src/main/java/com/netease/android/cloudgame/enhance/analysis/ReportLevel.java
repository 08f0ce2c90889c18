/*
 * Event priority; ReporterImpl sends its name lowercased as "level".
 */
package com.netease.android.cloudgame.enhance.analysis;

public enum ReportLevel {
    NORMAL,
    IMPORTANT
}
