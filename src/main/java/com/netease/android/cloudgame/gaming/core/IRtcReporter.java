package com.netease.android.cloudgame.gaming.core;

import app.gaming.runtime.GamingStatsReporter;

/**
 * A stream's stats reporter: the values the game screen hands it, the play id, and the listeners
 * that get each stats snapshot (the overlay).
 */
public interface IRtcReporter {
    /** When playing started (ms, wall clock); the reports' play_time counts from it. */
    long PLAY_START_TIME = System.currentTimeMillis();

    enum RtcProp {
        air_rtt, render_ms, little_lags_count, big_lags_count, little_lags_time, big_lags_time,
        current_lags_score, fps_displayed, jank_count, download_progress
    }

    /** The value as a Long; 0 when absent or not a Long. */
    Long getLongProp(RtcProp rtcProp);

    void setProp(RtcProp rtcProp, Object value);

    void setPlayId(String playId);

    void addListener(GamingStatsReporter.StatsListener listener);

    void removeListener(GamingStatsReporter.StatsListener listener);

    /** The game in play as the user's data names it; a reporter that reads it from the request ignores it. */
    default void setGameCode(String gameCode) {
    }
}
