package app.gaming.runtime;

import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.ArrayMap;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.Observer;

import com.netease.android.cloud.push.data.DataGamesPlaying;
import com.netease.android.cloudgame.application.CGApp;
import com.netease.android.cloudgame.enhance.analysis.ReporterImpl;
import com.netease.android.cloudgame.gaming.R;
import com.netease.android.cloudgame.gaming.core.IRtcReporter;
import com.netease.android.cloudgame.gaming.core.RuntimeRequest;
import com.netease.android.cloudgame.gaming.view.notify.NetPoorHandler;
import com.netease.android.cloudgame.network.SimpleHttp;
import com.netease.android.cloudgame.utils.DevicesUtils;

import app.config.LocalPrefs;
import app.config.RemoteConfig;
import app.event.EventBusImpl;
import app.event.EventBusProvider;
import app.gaming.service.GamingPlayingEvent;
import app.cloud.game.core.log.Logger;
import app.plugin.util2.CommonUtils;
import app.cloud.game.core.plugin.ServiceLocator;
import app.push.session.LoginSessionStore;
import app.cloud.game.core.report.ReporterFactory;
import app.util.AppInfo;
import app.config.ConfigStore;
import app.cloud.game.core.util.NetUtils;

import rtc.client.PlayerController;
import rtc.client.RtcCallbacks;
import rtc.client.RtcClient;
import rtc.client.stats.NetworkChangeListener;
import rtc.client.stats.NetworkChangeTracker;
import rtc.client.stats.StreamStats;

import app.common.lang.text.StringUtils2;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtcncg.NetworkMonitor;

/**
 * Polls RtcClient frame stats, hands each snapshot to listeners on the main thread, and batches
 * one JSON report per second of stream time. Reports are sent in groups of 60, or when stop runs.
 */
public final class GamingStatsReporter implements Runnable, IRtcReporter {
    /**
     * Argument order is (mediumMs, highMs): latency of 41 ms or more is medium, 66 ms or more is
     * high.
     */
    public static final Thresholds defaultThresholds = new Thresholds(41, 66);
    /**
     * Built once at class load, as "manufacturer,device,model".
     */
    public static final String deviceInfo = Build.MANUFACTURER + "," + Build.DEVICE + "," + Build.MODEL;
    public String userId;
    @Nullable
    public NetStatsItem lastStats = null;
    public String lockLabel = "";
    public Observer<DataGamesPlaying> playingObserver;
    /**
     * Written from any thread and consumed on the main thread, hence volatile.
     */
    public volatile Runnable pendingAction;
    public final WeakNetDetector weakNetDetector = new WeakNetDetector();
    public double lastReportTime;
    @Nullable
    public RtcCallbacks player;
    @Nullable
    public RuntimeRequest request;
    public volatile CodecChangeListener codecListener;
    /**
     * Also read on the frame-stats thread, so a stop is seen there before anything is posted.
     */
    public volatile boolean running = false;

    // Returns true while still waiting for the first usable frame, so polling stays fast.
    @UiThread
    public final boolean runPendingAction(NetStatsItem item) {
        // A pending action takes precedence; the codec listener is served only on ticks when none
        // is pending.
        boolean hasPending = false;
        if (pendingAction != null) {
            hasPending = true;
            // The action waits for the first received frame; until then the tick still counts as
            // pending.
            if (item.stats.fpsReceived <= 0) {
                return hasPending;
            }
            // Copy and clear before running, so the action runs once even if it sets a new one.
            Runnable action = pendingAction;
            pendingAction = null;
            if (action != null) {
                action.run();
            }
        } else {
            // The listener waits for a nonzero aligned width; serving it returns false, dropping
            // back to the one-second interval.
            if (codecListener != null) {
                int width = item.stats.align(item.stats.width);
                if (width <= 0) {
                    return true;
                }
                CodecChangeListener listener = this.codecListener;
                this.codecListener = null;
                if (listener != null) {
                    String codec = item.stats.codec;
                    String mime = "";
                    if (!TextUtils.isEmpty(codec)) {
                        // An unknown or empty codec name passes an empty mime.
                        switch (codec) {
                            case "H265":
                                mime = "hevc";
                                break;
                            case "H264":
                                mime = "avc";
                                break;
                            case "VP8":
                                mime = "vp8";
                                break;
                            default:
                                break;
                        }
                    }
                    listener.onCodecChanged(width, item.stats.align(item.stats.height), mime);
                }
            }
        }
        return hasPending;
    }

    public void onStatsUpdate(NetStatsItem item) {
        if (running) {
            boolean codecChanged = false;
            boolean validItem = item.stats.valid;
            if (validItem) {
                // True keeps the next poll at 100 ms.
                codecChanged = runPendingAction(item);

                // At most one report and one weak-net check per 1000 ms of stream time.
                if (item.stats.timeMs - lastReportTime >= 1000.0d) {
                    // Null on the first valid tick, since lastStats is still null.
                    JSONObject report = item.buildReport(request, lastStats);
                    if (report != null) {
                        pendingReports.put(report);
                    }
                    lastReportTime = item.stats.timeMs;
                    weakNetDetector.check(item);
                }
                // Advances on every valid tick, so buildReport's deltas span one poll interval,
                // not one report interval.
                lastStats = item;
                notifyListeners(item);
                // At one report per second this sends roughly once a minute.
                if (pendingReports.length() >= 60) {
                    flushReports();
                }
            }
            // Clearing first keeps a single scheduled poll; invalid stats still reschedule.
            handler.removeCallbacks(this);
            handler.postDelayed(this, codecChanged ? 100L : 1000L);
        }
    }

    public final void start(RuntimeRequest runtimeRequest, @Nullable RtcCallbacks player) {
        // Needs a player and a ready request; otherwise nothing is registered and polling never
        // starts.
        if (player == null) {
            return;
        }
        if (runtimeRequest == null || !runtimeRequest.isReady()) {
            return;
        }
        this.lastStats = null;
        this.running = true;
        this.request = runtimeRequest;
        this.player = player;
        userId = LoginSessionStore.getInstance().getUid();
        // Dropping the old registration first keeps a repeated start from observing twice; the
        // observer is created once and reused.
        removePlayingObserver();
        if (this.playingObserver == null) {
            // A null event or lock detail clears the label.
            this.playingObserver = playing -> {
                String label = "";
                if (playing != null && playing.lockDetail != null) {
                    label = CommonUtils.emptyToDefault(playing.lockDetail.label, "");
                }
                this.lockLabel = label;
            };
        }

        ServiceLocator.getService("gaming", GamingPlayingEvent.class)
                .liveData
                .observeForever(this.playingObserver);
        ConfigStore configStore = ConfigStore.INSTANCE;
        // May be null when the key is absent; passed to BenchmarkConfig as is.
        String prop = ConfigStore.prefs.getString("generic_config_benchmark_config", null);

        Logger.info("RenderStatistics", prop);
        BenchmarkTask benchmarkTask = new BenchmarkTask();
        BenchmarkTask.BenchmarkConfig config = new BenchmarkTask.BenchmarkConfig(prop);
        benchmarkTask.reporter = this;
        benchmarkTask.config = config;
        PlayerController.setBenchmarkTask(benchmarkTask);
        // Remove then add keeps one registration across repeated starts, provided a new wrapper
        // equals the earlier one for the same tracker.
        NetworkChangeTracker tracker = this.networkListener;
        NetworkChangeListener listener = new NetworkChangeListener(tracker, null);
        NetworkMonitor monitor = NetworkMonitor.getInstance();
        synchronized (monitor.networkObservers) {
            monitor.networkObservers.remove(listener);
        }
        NetworkMonitor monitor1 = NetworkMonitor.getInstance();
        synchronized (monitor1.networkObservers) {
            monitor1.networkObservers.add(listener);
        }
        CommonUtils.cachedDeviceId = DevicesUtils.getDeviceId();
        // The first poll is issued on the caller's thread; later ones come from the main-thread
        // handler.
        run();
    }

    public final void stop() {
        // Cleared first so frame callbacks still in flight stop posting.
        running = false;
        handler.removeCallbacks(this);
        this.codecListener = null;
        this.pendingAction = null;
        removePlayingObserver();
        PlayerController.getInstance().release();
        PlayerController.setBenchmarkTask(null);
        // Sends whatever is batched, even fewer than 60.
        flushReports();
        NetworkChangeTracker tracker = this.networkListener;
        NetworkMonitor monitor = NetworkMonitor.getInstance();
        // A new wrapper: removal relies on its equality with the one added in start.
        NetworkChangeListener listener = new NetworkChangeListener(tracker, null);
        synchronized (monitor.networkObservers) {
            monitor.networkObservers.remove(listener);
        }
    }

    public final void removePlayingObserver() {
        Observer<DataGamesPlaying> observer = playingObserver;
        if (observer != null) {
            ServiceLocator.getService("gaming", GamingPlayingEvent.class).liveData.removeObserver(observer);
        }
    }

    @Override
    public final void run() {
        // Read once; the field may be reassigned between checks.
        RtcCallbacks playerCopy = this.player;
        if (playerCopy == null) {
            return;
        }
        // Runs on the thread that delivers frame stats; only onStatsUpdate is moved to the main
        // thread.
        RtcCallbacks.FrameCallback callback = (StreamStats stats) -> {
            NetStatsItem item = new NetStatsItem(GamingStatsReporter.this);
            item.setStats(stats);
            Runnable runnable = () -> onStatsUpdate(item);
            RuntimeRequest runtimeRequest = this.request;
            if (runtimeRequest != null && runtimeRequest.pc) {
                // Only for requests with pc set; runs on the stats thread.
                updateResolution(stats);
            }
            if (running) {
                handler.post(runnable);
            }
        };
        RtcClient client = (RtcClient) playerCopy;
        // Stats are fetched on RtcClient.signalingExecutor, off the caller's thread.
        RtcClient.signalingExecutor.execute(() -> client.getFrameStats(callback));
    }

    public final void updateResolution(@Nullable StreamStats stats) {
        if (stats != null && stats.valid) {
            if (!this.videoWidth.equals(stats.width) || !this.videoHeight.equals(stats.height)) {
                this.videoWidth = stats.width;
                this.videoHeight = stats.height;
                // Aspect ratio as "width:height", e.g. "1920:1080"; applied on SimpleHttp's
                // handler.
                String value = this.videoWidth + ":" + this.videoHeight;
                SimpleHttp.INSTANCE.handler.post(() -> {
                    // Re-read when the post runs; a null player skips it.
                    RtcCallbacks rtcCallbacks = this.player;
                    if (rtcCallbacks != null) {
                        ((RtcClient) rtcCallbacks).setAspectRatio(value);
                        Logger.debug("apply video change", value);
                    }
                });
            }
        }
    }

    /**
     * One stats snapshot per poll, also serving the overlay views through StatsDisplay.
     */
    public static final class NetStatsItem implements StatsDisplay {
        public final GamingStatsReporter owner;
        public StreamStats stats = new StreamStats();

        public NetStatsItem(@NonNull GamingStatsReporter reporter) {
            this.owner = reporter;
        }

        @WorkerThread
        public void setStats(@Nullable StreamStats streamStats) {
            // Null keeps the empty StreamStats the item was created with.
            if (streamStats == null) {
                return;
            }
            this.stats = streamStats;
        }

        @Override
        public void showRegion(@Nullable RuntimeRequest request, TextView textView) {
            if (textView != null && ViewCompat.isAttachedToWindow(textView)) {
                String region = "";
                if (!(request == null || TextUtils.isEmpty(request.regionName))) {
                    region = StringUtils2.appendAndBuild(StringUtils2.newBuilder("服务器:"), request.regionName, " ");
                }
                textView.setText(region);
            }
        }

        /**
         * Filled lazily with defaultThresholds on first display.
         */
        public Thresholds thresholds;

        @Override
        public void showDelay(@Nullable RuntimeRequest request, TextView view) {
            if (view != null && ViewCompat.isAttachedToWindow(view)) {
                if (this.stats.valid) {
                    long latency = this.stats.latency;
                    String content = "延时:" + latency + "ms";
                    int contentLength = content.length();
                    SpannableStringBuilder displayString = new SpannableStringBuilder(content);
                    if (thresholds == null) {
                        thresholds = GamingStatsReporter.defaultThresholds;
                    }
                    // Below mediumMs the text keeps its default colour.
                    if (latency >= thresholds.mediumMs) {
                        int delayColor = getDelayColor("delay", latency >= thresholds.highMs ? 2 : 1);
                        // Starts at 3 to skip the "延时:" label, colouring only the value; 33 is
                        // Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
                        displayString.setSpan(new ForegroundColorSpan(delayColor), 3, contentLength, 33);
                    }
                    view.setText(displayString, TextView.BufferType.SPANNABLE);
                    return;
                }
                view.setText("");
            }
        }


        @Override
        public void showDelayAndLoss(TextView delay, TextView lossView) {
            if (delay != null && ViewCompat.isAttachedToWindow(delay) && lossView != null && ViewCompat.isAttachedToWindow(lossView)) {
                if (this.stats.valid) {
                    long latency = this.stats.latency;
                    String delayContent = "延时" + latency + "ms";
                    int length = delayContent.length();
                    SpannableStringBuilder displayString = new SpannableStringBuilder(delayContent);
                    if (thresholds == null) {
                        thresholds = GamingStatsReporter.defaultThresholds;
                    }
                    if (latency >= thresholds.mediumMs) {
                        int delayColor = latency >= thresholds.highMs ? getDelayColor("delay", 2) : getDelayColor("delay", 1);
                        // Here the whole text, label included, is coloured.
                        displayString.setSpan(new ForegroundColorSpan(delayColor), 0, length, 33);
                    }
                    delay.setText(displayString, TextView.BufferType.SPANNABLE);
                } else {
                    // Invalid stats show zero rather than blank.
                    delay.setText("延时0ms");
                }
                if (this.stats.valid) {
                    long packetLoss = this.stats.packetLoss;
                    String lossContent = "丢包" + packetLoss + "%";
                    int length = lossContent.length();
                    SpannableStringBuilder displayString = new SpannableStringBuilder(lossContent);
                    // Any loss gets the medium colour; above 5% the high one.
                    if (packetLoss > 0) {
                        displayString.setSpan(new ForegroundColorSpan(packetLoss > 5 ? getDelayColor("lost", 2) : getDelayColor("lost", 1)), 0, length, 33);
                    }
                    lossView.setText(displayString, TextView.BufferType.SPANNABLE);
                    return;
                }
                lossView.setText("丢包0%");
            }
        }

        @Override
        public void showServerDelay(@Nullable RuntimeRequest request, TextView view) {
            if (view != null && ViewCompat.isAttachedToWindow(view)) {
                String region = "";
                if (request != null && !TextUtils.isEmpty(request.regionName)) {
                    region = StringUtils2.appendAndBuild(StringUtils2.newBuilder("服务器:"), request.regionName, " ");
                }
                if (this.stats.valid) {
                    long latency = this.stats.latency;
                    int prefixLen = region.length();
                    String content = region + "延时:" + latency + "ms";
                    int contentLength = content.length();
                    SpannableStringBuilder displayString = new SpannableStringBuilder(content);
                    if (thresholds == null) {
                        thresholds = GamingStatsReporter.defaultThresholds;
                    }
                    if (latency >= thresholds.mediumMs) {
                        int delayColor = getDelayColor("delay", latency >= thresholds.highMs ? 2 : 1);
                        // Skips the region prefix plus the 3-character label; a 7-character prefix
                        // starts the span at 10.
                        displayString.setSpan(new ForegroundColorSpan(delayColor), prefixLen + 3, contentLength, 33);
                    }
                    view.setText(displayString, TextView.BufferType.SPANNABLE);
                    return;
                }
                // Without valid stats only the region remains, possibly empty.
                view.setText(region);
            }
        }

        @Override
        public String getSummary() {
            if (!this.stats.valid) {
                return "";
            }
            // Integer division happens before ×8: 5,000,000 bytes gives 4, shown as "32m".
            return this.owner.sessionId + "/" + this.owner.lockLabel + "/" + this.stats.decoder + "/"
                    + this.stats.fpsReceived + "/" + this.stats.fpsDecoded + "/"
                    + this.owner.getLongProp(RtcProp.fps_displayed) + "/"
                    + this.stats.bytesReceived / 1024L / 1024L * 8L + "m/" + this.stats.bitrate + "m/"
                    + this.stats.nackCount + "/" + this.stats.latency + "ms/" + this.stats.packetLoss + "%";
        }

        @Override
        public long getLatency() {
            if (this.stats.valid) {
                return this.stats.latency;
            }
            return 0L;
        }

        @Override
        public long getPacketLoss() {
            if (this.stats.valid) {
                return this.stats.packetLoss;
            }
            return 0L;
        }

        /**
         * Level 1 picks the medium colour, any other level the high one; an unknown type always
         * gets the normal colour.
         */
        public final int getDelayColor(String type, int level) {
            int colorId;
            Resources resources;
            if ("delay".equals(type)) {
                CGApp companion = CGApp.INSTANCE;
                resources = CGApp.getResources();
                colorId = level == 1 ? R.color.gaming_net_state_delay_medium_color : R.color.gaming_net_state_delay_high_color;
            } else if ("lost".equals(type)) {
                CGApp companion = CGApp.INSTANCE;
                resources = CGApp.getResources();
                colorId = level == 1 ? R.color.gaming_net_state_lost_medium_color : R.color.gaming_net_state_lost_high_color;
            } else {
                CGApp companion = CGApp.INSTANCE;
                resources = CGApp.getResources();
                colorId = R.color.gaming_net_state_delay_normal_color;
            }
            return resources.getColor(colorId);
        }

        /**
         * Null unless both snapshots are valid and a request exists. Overwrites
         * this.stats.packetLoss and bitrate with deltas against last, so the displays show them
         * too.
         */
        @UiThread
        public JSONObject buildReport(@Nullable RuntimeRequest request, @Nullable NetStatsItem last) {
            long packetLoss;
            if (last == null) {
                return null;
            }
            StreamStats lastStats = last.stats;
            if (!lastStats.valid || !this.stats.valid) {
                return null;
            }
            if (request == null) {
                return null;
            }
            if (lastStats.valid && this.stats.valid) {
                // Clamped at 0 so a counter that goes backwards adds nothing. E.g. 3 lost and 97
                // received gives 3%.
                long lost = Math.max(this.stats.lostPackets - last.stats.lostPackets, 0L);
                long sum = lost + Math.max(this.stats.receivedPackets - last.stats.receivedPackets, 0L);
                if (sum == 0) {
                    packetLoss = 0;
                } else {
                    // Truncates: 1 lost of 150 gives 0.
                    packetLoss = (100 * lost) / sum;
                }
                this.stats.packetLoss = packetLoss;
                // Whole seconds; under 1000 ms this is 0 and bitrate keeps its previous value.
                long duration = (this.stats.timeMs - last.stats.timeMs) / 1000L;
                if (duration != 0) {
                    // Mbit/s on 1024-based units, truncated to hundredths: 2,621,440 bytes over 2
                    // s gives 10.0.
                    this.stats.bitrate = (this.stats.bytesReceived - last.stats.bytesReceived) * 8 * 100L / duration / 1024L / 1024L / 100.0;
                }
            }
            HashMap<String, Object> reports = new HashMap<>(20);
            long now = System.currentTimeMillis();
            // Unix seconds.
            reports.put("create_time", now / 1000);
            reports.put("latency", this.stats.latency);
            reports.put("quality", request.quality);
            reports.put("bandwidth", request.bandwidth);
            reports.put("region", request.region);
            reports.put("fps_received", this.stats.fpsReceived);
            reports.put("fps_decoded", this.stats.fpsDecoded);
            reports.put("fps_output", this.stats.fpsOutput);
            reports.put("nackCount", this.stats.nackCount);
            reports.put("navtive_network", CommonUtils.getNetworkType());
            reports.put("navtive_type", GamingStatsReporter.deviceInfo);
            reports.put("navtive_decoder", this.stats.decoder);
            reports.put("game_code", request.gameCode);
            reports.put("bitrate", this.stats.bitrate);
            reports.put("d_bitrate", BitrateCalculator.calculate(this.owner));
            reports.put("packet_loss", this.stats.packetLoss);
            reports.put("user_id", this.owner.userId);
            long airRtt = this.owner.getLongProp(RtcProp.air_rtt);
            if (airRtt > 0) {
                // Reset so the same RTT sample is not reported twice
                this.owner.rtcProps.put(RtcProp.air_rtt, -1);
            } else {
                // -1 marks no fresh sample. The reset stores an Integer, which getLongProp reads
                // as 0, so later reports also send -1 until a new Long arrives.
                airRtt = -1L;
            }
            reports.put("air_rtt", airRtt);
            reports.put("cur_delay", this.stats.curDelay);
            reports.put("decode_ms", this.stats.decodeMs);
            reports.put("jitter_ms", this.stats.jitterMs);
            reports.put("render_ms", this.owner.getLongProp(RtcProp.render_ms));
            reports.put("ll_count", this.owner.getLongProp(RtcProp.little_lags_count));
            reports.put("bl_count", this.owner.getLongProp(RtcProp.big_lags_count));
            reports.put("ll_ms", this.owner.getLongProp(RtcProp.little_lags_time));
            reports.put("bl_ms", this.owner.getLongProp(RtcProp.big_lags_time));
            reports.put("cl_score", this.owner.getLongProp(RtcProp.current_lags_score));
            reports.put("offer_ip", this.owner.offerIp);
            reports.put("play_id", this.owner.playId);
            reports.put("platform", "android-mobile-apk");
            // Seconds since IRtcReporter.PLAY_START_TIME.
            reports.put("play_time", (now - IRtcReporter.PLAY_START_TIME) / 1000);
            reports.put("fps_displayed", this.owner.getLongProp(RtcProp.fps_displayed));
            reports.put("rtc_session", this.owner.rtcSession);
            // Bytes to whole MiB, truncated.
            reports.put("app_memory", (int) (DevicesUtils.getAppMemory() * 1.0 / 1048576.0));
            reports.put("sys_memory", (int) (DevicesUtils.getSystemMemory() * 1.0 / 1048576.0));
            CGApp companion = CGApp.INSTANCE;
            reports.put("target_fps", CommonUtils.isHighFps(CGApp.getApplication()) ? 60 : 30);
            CGApp companion2 = CGApp.INSTANCE;
            reports.put("battery", DevicesUtils.getBatteryLevel(CGApp.getApplication()));
            CGApp companion3 = CGApp.INSTANCE;
            CGApp.getApplication();
            reports.put("app_ver", AppInfo.getVersionName());
            // Only a JSON string is parsed; absent keys give 0, and a parse failure leaves all
            // jank keys out.
            Object jankValue = this.owner.rtcProps.get(RtcProp.jank_count);
            if (jankValue instanceof String) {
                try {
                    JSONObject json = new JSONObject((String) jankValue);
                    reports.put("jank", json.optInt("jankCount"));
                    reports.put("jank1", json.optInt("jank1Count"));
                    reports.put("jank2", json.optInt("jank2Count"));
                    reports.put("jank3", json.optInt("jank3Count"));
                    reports.put("jank4", json.optInt("jank4Count"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            StringBuilder sb2 = new StringBuilder();
            sb2.append(this.stats.width);
            sb2.append("x");
            sb2.append(this.stats.height);
            reports.put("video_res", sb2.toString());
            return new JSONObject(reports);
        }
    }

    public String videoHeight = "0";
    public String videoWidth = "0";
    public String sessionId = "";

    public String offerIp = "";
    public String playId = "";
    public String rtcSession = "";
    public final NetworkChangeTracker networkListener = new NetworkChangeTracker();

    /**
     * Each check does two things: consecutive poor readings post a NetPoorEvent, and once total
     * play time is reached, sustained weak Wi-Fi is counted. Limits read in the constructor stay
     * fixed for the detector's lifetime; toast limits are re-read on every check.
     */
    public final class WeakNetDetector {
        public final int delayLimit;
        public int delayStrikes;
        public final int durationLimit;
        public final int lossLimit;
        public int lossStrikes;
        public long lastCheckTime = 0;
        public boolean weakNetOpened = false;
        public int weakDelayCount;
        public int weakLossCount;

        public WeakNetDetector() {
            durationLimit = RemoteConfig.instance.getInt("mini", "full_speed_download_weak_net_duration", 5);
            delayLimit = RemoteConfig.instance.getInt("mini", "full_speed_download_weak_net_delay_time", 65);
            lossLimit = RemoteConfig.instance.getInt("mini", "full_speed_download_weak_net_loss_size", 5);
        }

        /**
         * Called about once per second of stream time, so strikes count consecutive checks.
         * Invalid stats change nothing.
         */
        public final void check(@Nullable NetStatsItem item) {
            int timeLimit;
            if (item.stats.valid) {
                timeLimit = RemoteConfig.instance.getInt("mini", "weak_toast_delay_time", 3);
                int delayLimit = RemoteConfig.instance.getInt("mini", "weak_toast_delay", 100);
                int lossTimeLimit = RemoteConfig.instance.getInt("mini", "weak_toast_loss_time", 3);
                int lossLimit = RemoteConfig.instance.getInt("mini", "weak_toast_loss", 1);
                // Strictly above the limit; a reading equal to it resets the streak.
                if (item.stats.latency > delayLimit) {
                    delayStrikes++;
                } else {
                    delayStrikes = 0;
                }
                if (item.stats.packetLoss > lossLimit) {
                    lossStrikes++;
                } else {
                    lossStrikes = 0;
                }
                if (delayStrikes >= timeLimit || lossStrikes >= lossTimeLimit) {
                    // Reset before posting so one streak yields one event; the event's callback
                    // resets them again.
                    delayStrikes = 0;
                    lossStrikes = 0;
                    handler.post(() -> {
                        NetPoorHandler.NetPoorEvent event = new NetPoorHandler.NetPoorEvent(() -> {
                            delayStrikes = 0;
                            lossStrikes = 0;
                        });
                        ((EventBusImpl) EventBusProvider.bus).post(event);
                    });
                }
                // Until total_play_time_sec reaches the open time (default 600), each check only
                // accrues play time and returns.
                if (!this.weakNetOpened) {
                    int downLimit = RemoteConfig.instance.getInt("mini", "full_speed_download_weak_net_open_time", 600);
                    int playTime = LocalPrefs.instance.getInt("total_play_time_sec", 0);
                    // The first check only starts the clock.
                    if (this.lastCheckTime <= 0) {
                        this.lastCheckTime = System.currentTimeMillis();
                    }
                    if (playTime >= downLimit) {
                        this.weakNetOpened = true;
                    } else {
                        long nowTime = System.currentTimeMillis();
                        // Credits 30 s per check once over 30 s have passed, so the stored total
                        // can lag real play; the default 600 needs 20 credits.
                        if (nowTime - this.lastCheckTime > 30000) {
                            LocalPrefs.instance.putInt("total_play_time_sec", playTime + 30);
                            this.lastCheckTime = nowTime;
                        }
                    }
                    return;
                }
                // Counts grow only on Wi-Fi with readings strictly above the fixed limits;
                // anything else resets them.
                if (item.stats.latency <= this.delayLimit || !"WIFI".equals(CommonUtils.getNetworkType())) {
                    this.weakDelayCount = 0;
                } else {
                    this.weakDelayCount++;
                }
                if (item.stats.packetLoss <= this.lossLimit || !"WIFI".equals(CommonUtils.getNetworkType())) {
                    this.weakLossCount = 0;
                } else {
                    this.weakLossCount++;
                }
                // Needs durationLimit consecutive checks on either count and the remote switch on.
                if ((this.weakDelayCount >= this.durationLimit || this.weakLossCount >= this.durationLimit) && RemoteConfig.instance.getBoolean("mini", "download_office_switch", false)) {
                    CGApp companion = CGApp.INSTANCE;
                    if (!NetUtils.isNetworkConnected(CGApp.getApplication())) {
                        RemoteConfig.instance.refresh();
                    }
                }
            }
        }
    }

    public interface CodecChangeListener {
        void onCodecChanged(int width, int height, String mime);
    }

    /**
     * Latency limits in ms; medium applies at >= mediumMs, high at >= highMs.
     */
    public static final class Thresholds {
        public final int highMs;
        public final int mediumMs;

        public Thresholds(int mediumMs, int highMs) {
            this.mediumMs = mediumMs;
            this.highMs = highMs;
        }
    }

    public interface StatsListener {
        void onStats(StatsDisplay statsDisplay);
    }

    public interface StatsDisplay {
        String getSummary();

        long getLatency();

        long getPacketLoss();

        void showDelay(@Nullable RuntimeRequest runtimeRequest, TextView textView);

        void showDelayAndLoss(TextView textView, TextView lossView);

        void showRegion(@Nullable RuntimeRequest runtimeRequest, TextView textView);

        void showServerDelay(@Nullable RuntimeRequest runtimeRequest, TextView textView);
    }

    @NonNull
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Replaced, not cleared, on flush.
     */
    @NonNull
    public JSONArray pendingReports = new JSONArray();

    /**
     * Sends the whole batch as one JSON array string; an empty batch sends nothing.
     */
    public final void flushReports() {
        if (pendingReports.length() > 0) {
            ((ReporterImpl) ReporterFactory.getReporter()).reportStats(pendingReports.toString());
            pendingReports = new JSONArray();
        }
    }

    public final ArrayMap<RtcProp, Object> rtcProps = new ArrayMap<>();

    /**
     * Null is ignored, keeping the previous id.
     */
    @Deprecated
    public final void setSessionId(String sessionId) {
        if (sessionId != null) {
            this.sessionId = sessionId;
        }
    }

    @Override
    public void setProp(RtcProp rtcProp, Object value) {
        this.rtcProps.put(rtcProp, value);
    }

    @Override
    public Long getLongProp(RtcProp rtcProp) {
        Object value = this.rtcProps.get(rtcProp);
        // An absent or non-Long value, such as an Integer, reads as 0.
        if (value instanceof Long) {
            return (Long) value;
        }
        return 0L;
    }

    @Override
    public void setPlayId(String playId) {
        this.playId = playId;
    }

    public final void setPendingAction(Runnable action) {
        this.pendingAction = action;
    }

    public final void setCodecListener(CodecChangeListener listener) {
        this.codecListener = listener;
    }

    /**
     * A set, so adding the same listener twice registers it once; notification order is
     * unspecified.
     */
    @NonNull
    public final HashSet<StatsListener> listeners = new HashSet<>(2);

    @Override
    public final void addListener(StatsListener statsListener) {
        if (statsListener != null) {
            this.listeners.add(statsListener);
        }
    }

    @Override
    public final void removeListener(StatsListener statsListener) {
        if (statsListener != null) {
            this.listeners.remove(statsListener);
        }
    }

    public final void notifyListeners(NetStatsItem netStatsItem) {
        if (!this.listeners.isEmpty()) {
            // Listeners must not add or remove listeners inside onStats; the HashSet iterator
            // would throw ConcurrentModificationException.
            for (StatsListener statsListener : this.listeners) {
                if (statsListener != null) {
                    statsListener.onStats(netStatsItem);
                }
            }
        }
    }
}
