/*
 * Runnable built with a reporter, a code and a text payload that applies one SDK stats update when
 * run. For code 2809000 it wraps a non-null payload in a new StatsTextRenderer, kept as the
 * reporter's latest stats. Using those latest stats, it notifies every registered listener and
 * runs the weak-network checks. On every second update it also appends a JSON record to the
 * reporter's event log, which is flushed once it holds 60 records.
 */
package ali.acg.runtime;

import com.netease.android.cloudgame.application.CGApp;

import app.config.LocalPrefs;
import app.config.RemoteConfig;
import app.gaming.runtime.GamingStatsReporter;
import app.cloud.game.core.report.ReporterFactory;
import app.cloud.game.core.util.NetUtils;
import app.plugin.util2.CommonUtils;

import org.json.JSONArray;

/**
 * Applies one stats update to reporter. Only code 2809000 does anything.
 */
public final class ProgressUpdateTask implements Runnable {

    public final int code;

    public final String payload;

    @Override
    public final void run() {
        switch (code) {
            case 2809000: {
                if (payload != null) {
                    reporter.latestStats =
                            (new RtcStatsReporter.StatsTextRenderer(
                                    reporter.sessionInfo, payload, reporter));
                    RtcStatsReporter.StatsTextRenderer renderer = reporter.latestStats;
                    if (renderer != null) {
                        renderer.bitrateSelfAdaption = reporter.bitrateSelfAdaption;
                    }
                }

                // A null payload keeps the previous latestStats, so listeners and checks run again
                // on the last renderer; if there never was one, nothing below runs.
                RtcStatsReporter.StatsTextRenderer stats = reporter.latestStats;
                if (stats != null) {
                    for (GamingStatsReporter.StatsListener listener : reporter.listeners) {
                        listener.onStats(stats);
                    }
                    RtcStatsReporter.WeakNetConfig weakNetConfig = reporter.weakNetConfig;
                    // 累计游戏时长达到阈值后才开启弱网检测
                    if (!weakNetConfig.weakNetOpened) {
                        // Until the stored total reaches the remote open time (default 600 s),
                        // each update at least 30 s after the last tick adds 30 s to the total.
                        // The first update only seeds lastTickTime. For example, from 570 one tick
                        // stores 600 and the next update opens detection; a 90 s gap still adds
                        // only 30.
                        int openTime = RemoteConfig.INSTANCE.getInt(
                                "mini", "full_speed_download_weak_net_open_time", 600);
                        int totalPlayTime = LocalPrefs.INSTANCE.getInt("total_play_time_sec", 0);
                        if (weakNetConfig.lastTickTime <= 0L) {
                            weakNetConfig.lastTickTime = System.currentTimeMillis();
                        }
                        if (totalPlayTime >= openTime) {
                            weakNetConfig.weakNetOpened = true;
                        } else {
                            long now = System.currentTimeMillis();
                            if (now - weakNetConfig.lastTickTime > 30000) {
                                totalPlayTime += 30;
                                LocalPrefs.INSTANCE.putInt("total_play_time_sec", totalPlayTime);
                                weakNetConfig.lastTickTime = now;
                            }
                        }
                    } else {
                        // Loss and latency counters count consecutive updates above their
                        // thresholds while on WIFI; any update below a threshold, or off WIFI,
                        // resets that counter to 0.
                        weakNetConfig.lossCount = stats.getPacketLoss() > weakNetConfig.lossThreshold
                                && "WIFI".equals(CommonUtils.getNetworkType())
                                ? weakNetConfig.lossCount + 1 : 0;
                        int delayCount;
                        if (stats.getLatency() > weakNetConfig.delayThreshold
                                && "WIFI".equals(CommonUtils.getNetworkType())) {
                            delayCount = weakNetConfig.delayCount + 1;
                        } else {
                            delayCount = 0;
                        }
                        weakNetConfig.delayCount = delayCount;
                        int lossCount = weakNetConfig.lossCount;
                        int maxCount = weakNetConfig.maxCount;
                        // Once either counter reaches maxCount and the remote
                        // download_office_switch is on, downloading is stopped unless the device
                        // is on an office network. The counters are not reset here, so each
                        // further qualifying update calls stopDownload again.
                        if ((lossCount >= maxCount || delayCount >= maxCount)
                                && RemoteConfig.INSTANCE.getBoolean("mini", "download_office_switch", false)) {
                            if (!NetUtils.isOfficeNetwork(CGApp.getContext())) {
                                RemoteConfig.INSTANCE.stopDownload();
                            }
                        }
                    }
                    // 每两次统计记录一次
                    if (!(reporter.recordNext ^= true)) {
                        reporter.eventLog.put(stats.buildReportJson());
                        // At one record per two updates, 60 records means the log is sent as a
                        // JSON array string and replaced by an empty array about every 120
                        // updates.
                        if (reporter.eventLog.length() >= 60) {
                            if (reporter.eventLog.length() > 0) {
                                ReporterFactory.getReporter()
                                        .reportStats(reporter.eventLog.toString());
                                reporter.eventLog = new JSONArray();
                            }
                        }
                    }
                }

                return;
            }
            default:
        }
    }

    public ProgressUpdateTask(
            RtcStatsReporter reporter,
            int code,
            String payload) {
        this.reporter = reporter;
        this.code = code;
        this.payload = payload;
    }

    public final RtcStatsReporter reporter;
}
