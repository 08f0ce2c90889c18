/*
 * Drives an in-game floating menu for a cloud-play session. A floating ball opens a sliding menu
 * panel, and bus events fill that panel with account time, trial text, network stats and quality.
 * A nested download handler tracks a full-game package through a byte-coded status and redraws its
 * button, progress and red dot. The menu, the panel and the handler share the outer fields
 * container, runtime and rtcReporter. The handler's non-null view fields must be bound before any
 * download callback or status update runs, because those write to them without null checks.
 * Showing the menu registers the panel for stats, while hiding it unregisters the panel, pauses
 * the runtime and brings the ball back.
 */
package gaming.mobilemenu;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.netease.android.cloud.push.data.ResponsePlayingPopupTime;
import com.netease.android.cloudgame.application.CGApp;
import com.netease.android.cloudgame.commonui.view.IconButton;
import com.netease.android.cloudgame.commonui.view.SwitchButton;
import com.netease.android.cloudgame.commonui.view.SwitchImageView;
import com.netease.android.cloudgame.config.MiniConfig;
import com.netease.android.cloudgame.gaming.Input.InputView;
import com.netease.android.cloudgame.gaming.R;
import com.netease.android.cloudgame.gaming.core.IRtcReporter;
import com.netease.android.cloudgame.gaming.download.AbstractDownloader;
import com.netease.android.cloudgame.gaming.faq.FaqActivity;
import com.netease.android.cloudgame.gaming.net.CommonSettingResponse;
import com.netease.android.cloudgame.gaming.view.dialog.FullSpeedDownloadDialog;
import com.netease.android.cloudgame.gaming.view.menu.BallView;
import com.netease.android.cloudgame.gaming.view.menu.MobileMenuQualityView;
import com.netease.android.cloudgame.gaming.view.notify.NotifyDialogView;
import com.netease.android.cloudgame.network.SimpleHttp;
import com.netease.android.cloudgame.plugin.export.data.TrialGameRemainResp;
import com.netease.android.cloudgame.plugin.export.data.UserInfoResponse;
import com.netease.android.cloudgame.web.NWebView;

import app.cloud.game.core.report.ReporterFactory;
import app.common.CountdownTimer;
import app.cloud.game.core.ui.dialog.ConfirmDialogBuilder;
import app.cloud.game.core.ui.dialog.DialogManager;
import app.config.LocalPrefs;
import app.config.RemoteConfig;
import app.cloud.game.core.plugin.ServiceLocator;
import app.core.service.LoginStateManager;
import app.core.service.PatchHelper;
import app.core.service.PaymentService;
import app.core.service.VaInstallEvent;
import app.event.EventBusProvider;
import app.event.EventSubscribe;
import app.gaming.downloader.DownloadInfo;
import app.gaming.downloader.DownloadManager;
import app.gaming.downloader.VideoData;
import app.gaming.input.MouseConfig;
import app.gaming.menu.GamingTips;
import app.gaming.menu.netpoor.FullSpeedDownloadEvent;
import app.gaming.menu.request.TrialRemainFetcher;
import app.gaming.menu.request.TrialRemainRequest;
import app.gaming.menu.request.UserInfoRequest;
import app.gaming.runtime.GamingRuntime;
import app.gaming.runtime.GamingStatsReporter;
import app.cloud.game.core.log.Logger;
import app.net.CGService;
import app.net.NetworkListener;
import app.net.NetworkMonitor;
import app.plugin.util2.CommonUtils;
import app.util.Action;
import app.util.ApkUtils;
import app.util.AppEnv;
import app.util.JsonUtils;
import app.util.TimeFormatter;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its view fields are public and start unset. Handlers check each nullable view for null before
 * use, and a missing optional view makes that part of the update a no-op.
 */
public class MobileMenu {

    /**
     * Posted for the back key. Its handler shows the exit dialog that matches the current download
     * status.
     */
    public static final class BackPressEvent {}

    public static final class LoadHtmlEvent {}

    /**
     * Carries a resolution string that the mobile_resolution handler hands to the quality view,
     * when one is set.
     */
    public static final class ResolutionEvent {

        public ResolutionEvent(String resolution) {
            this.resolution = resolution;
        }

        public final String resolution;
    }

    /**
     * The connected flag picks the branch in the on_socket_connected handler. True clears both the
     * cellular and high-fps choices, and false derives them from stored preferences.
     */
    public static final class SocketConnectedEvent {

        public SocketConnectedEvent(boolean connected) {
            this.connected = connected;
        }

        public final boolean connected;
    }

    @NonNull
    public final FrameLayout container;

    /**
     * Shows and hides the floating ball inside container, and sets its red dot. Both the menu and
     * the download handler drive it.
     */
    @NonNull
    public final BallView.FloatingHandler floatingHandler;

    /**
     * The sliding menu panel. It is null until set, and every use checks it, with null treated as
     * not visible.
     */
    @Nullable
    public View menuView;

    /**
     * Created on the first valid push message and added to container. Later pages reuse it.
     */
    @Nullable
    public NWebView webView;

    @Nullable
    public MobileMenuQualityView qualityView;

    /**
     * Also registered with the RTC reporter as the stats listener, but only while the menu is
     * visible.
     */
    public final UserInfoPanel userPanel = new UserInfoPanel();

    public final DownloadHandler downloadHandler = new DownloadHandler();

    /**
     * Updated from each user-info answer, and false until the first one arrives.
     */
    public boolean isVip = false;

    /** The trial text of the game's last trial answer ("" for none). */
    private String trialMessage = "";

    /** Answers this menu's trial-time requests for its game; MenuViewBinder registers it. */
    @Nullable
    public TrialRemainFetcher trialRemainFetcher;

    /**
     * Taken from the constructor's context. setMenuVisibility, the download handler and the stats
     * panel all call into it.
     */
    public final GamingRuntime runtime;
    @Nullable
    public final IRtcReporter rtcReporter;

    /**
     * userPanel and downloadHandler are built by field initialisers before this body runs. Their
     * constructors therefore must not read container or runtime, and the download handler's
     * constructor does not.
     */
    public MobileMenu(@NonNull FrameLayout parent, @NonNull Context context) {
        container = parent;
        floatingHandler = new BallView.FloatingHandler();
        runtime = CommonUtils.getRuntimeFrom(context);
        rtcReporter = runtime.getRtcReporter();
    }

    /**
     * Acts only when the container's context is an Activity. runtime.quit receives that activity's
     * finish method as its callback. For any other context, nothing is called.
     */
    public static void finishHost(MobileMenu menu) {
        if (menu.container.getContext() instanceof Activity) {
            CommonUtils.getRuntimeFrom(menu.container.getContext())
                    .quit(((Activity) menu.container.getContext())::finish);
        }
    }

    public void onCloseClick(View view) {
        setMenuVisibility(View.GONE);
    }

    /**
     * A show request is ignored while the menu panel is visible, so this path never brings the
     * ball up over an open menu. A hide request always applies.
     */
    public final void updateBall(boolean show) {
        if (show) {
            boolean menuVisible = menuView != null && menuView.getVisibility() == View.VISIBLE;
            if (!menuVisible) {
                floatingHandler.show(container);
            }
        } else {
            floatingHandler.hide();
        }
    }

    /**
     * Always shows the ball. Only when checked is true does it recompute the red dot, which is lit
     * when the full game package is not installed.
     */
    public final void refreshBall(boolean checked) {
        floatingHandler.show(container);
        if (checked) {
            floatingHandler.showRedDot(
                    !ApkUtils.isInstalled(container.getContext(), RemoteConfig.getGamePackage()));
        }
    }

    /**
     * Any value is applied to the panel at once, and showing also slides the panel in from the
     * left. VISIBLE registers userPanel for stats. Any other value unregisters it, pauses the
     * runtime, selects the tab for cloud-mobile requests and shows the ball again.
     */
    public final void setMenuVisibility(int visibility) {
        if (menuView != null) menuView.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            ReporterFactory.getReporter().report("mini_menu", null);
            // Animates from 0 to the container width, and leftMargin = value − width. With a width
            // of 1080, the margin goes from −1080 at start to −540 at 250 ms and to 0 at 500 ms,
            // linearly.
            ValueAnimator animator = ValueAnimator.ofFloat(0.0F, container.getWidth());
            animator.setDuration(500L);
            animator.setInterpolator(new LinearInterpolator());
            animator.addListener(new MenuShowListener(this));
            animator.addUpdateListener(animation -> {
                if (!(animation.getAnimatedValue() instanceof Float)) {
                    return;
                }
                int value = ((Float) animation.getAnimatedValue()).intValue();
                // Ticks can arrive after the panel is cleared or detached from the window. Those
                // frames are dropped instead of writing layout params to it.
                if (menuView == null || !ViewCompat.isAttachedToWindow(menuView)) {
                    return;
                }
                FrameLayout.LayoutParams layoutParams =
                        (FrameLayout.LayoutParams) menuView.getLayoutParams();
                layoutParams.topMargin = 0;
                layoutParams.leftMargin = value - container.getWidth();
                menuView.setLayoutParams(layoutParams);
            });
            animator.start();
        }
        if (visibility == View.VISIBLE) {
            if (rtcReporter != null) {
                rtcReporter.addListener(userPanel);
            }
        } else {
            if (runtime != null) {
                if (rtcReporter != null) {
                    rtcReporter.removeListener(userPanel);
                }
                runtime.pause();
                // For a cloud-mobile request the left tab is left selected and the right panel
                // shown when the menu closes.
                if (runtime.getCurrentRequest() != null
                        && runtime.getCurrentRequest().isCloudMobile()) {
                    userPanel.setSelectedState(true);
                }
            }
        }
        if (visibility != View.VISIBLE) {
            // Passing false keeps the ball's red dot as it was. Only a checked refresh recomputes
            // it.
            refreshBall(false);
        }
    }

    /**
     * 应用游戏通用设置
     */
    public final void applySettings(@NonNull CommonSettingResponse response) {
        // Each bound form of the network switch mirrors the stored setting. When the setting is
        // on, the floating network panel is also requested.
        if (downloadHandler.netSwitch != null)
            downloadHandler.netSwitch.setChecked(response.showNetwork);
        if (downloadHandler.netSwitchImage != null)
            downloadHandler.netSwitchImage.setIsOn(response.showNetwork);
        if (response.showNetwork) {
            // 设置显示网络悬浮框开启
            EventBusProvider.bus.post(new NotifyDialogView.ShowEvent(true));
        }
        // Key transparency is turned into an alpha by progress2Alpha before the input view gets
        // it. Mouse sensitivity is written into the shared static config.
        InputView.AlphaEvent event = new InputView.AlphaEvent(
                CommonSettingResponse.progress2Alpha(response.keyTransparency));
        EventBusProvider.bus.post(event);
        MouseConfig.sensitivity = response.getMouseSensitivity();

        // game30Fps stays null when the response has no game block. That makes the socket handler
        // load the setting itself later.
        if (response.game != null) {
            downloadHandler.game30Fps = response.game.fps == 30;
        }

        // 处理lite对应的视频
        String value = RemoteConfig.INSTANCE.getString("mini_store", "lite_video_unfinished", "");
        // The stored JSON may be empty or invalid, so both null and isValid are checked. The
        // download is started only when both the runtime's downloader and a current request exist.
        VideoData videoData = JsonUtils.fromJson(value, VideoData.class);
        if (videoData != null && videoData.isValid()) {
            videoData.resumed = true;
            videoData.paused = false;
            Logger.info("MobileMenuHandler", "liteVideo: " + videoData);
            AbstractDownloader downloader = runtime.getDownloader();
            if (downloader != null && runtime.getCurrentRequest() != null) {
                downloader.download(container.getContext(), videoData);
            }
        }
    }

    /**
     * Invalid data is dropped before any view work, so no web view is created for it. The URL gets
     * uid, platform and the current time in milliseconds appended. A malformed URL or a failing
     * load is caught and only logged, and the web view stays in place.
     */
    @EventSubscribe("on_push_message")
    public void on(ResponsePlayingPopupTime event) {
        if (event.isInValidData()) return;
        if (webView == null) {
            // Built once and kept as a child of container. Later messages reuse it and only load a
            // new URL.
            webView = new NWebView(container.getContext(), null);
            webView.get().init();
            container.addView(webView);
        }
        try {
            Uri.Builder builder = Uri.parse(event.url).buildUpon();
            builder.appendQueryParameter("uid",
                    ServiceLocator.get(LoginStateManager.class).getUserId());
            builder.appendQueryParameter("platform", "2");
            // A fresh timestamp makes each load's URL differ from the previous one.
            String time = String.valueOf(System.currentTimeMillis());
            builder.appendQueryParameter("t", time);
            String finalUrl = builder.toString();
            webView.get().loadUrl(finalUrl);
            // Raised to the top of container's children so the page draws over the rest.
            webView.bringToFront();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /*
     * 小球事件
     */
    @EventSubscribe("on_ball_tap")
    public final void on(BallView.TapEvent event) {
        // Opening first marks an installed game as already downloaded. It then shows the menu,
        // asks for trial time and user info (the answers return to this class's on overloads),
        // hides the ball and reports. Closing only hides the menu, which brings the ball back.
        if (event.open) {
            DownloadHandler handler = downloadHandler;
            boolean gameInstalled = ApkUtils.isInstalled(container.getContext(),
                    RemoteConfig.getGamePackage());
            if (gameInstalled) {
                if (handler.downloadButton != null)
                    handler.downloadButton.setVisibility(View.GONE);
                handler.updateDownloadStatus(
                        DownloadHandler.DOWNLOADSTATUS_ALREADY_DOWNLOADED, true);
            }
            setMenuVisibility(View.VISIBLE);
            // Each request carries a callback to the matching on overload, so the answer refreshes
            // the panel whenever it arrives.
            EventBusProvider.bus.post(new TrialRemainRequest(this::on));
            EventBusProvider.bus.post(new UserInfoRequest(this::on));
            floatingHandler.hide();
            ReporterFactory.getReporter().report("mini_run_ball", null);
        } else {
            setMenuVisibility(View.GONE);
        }
    }

    /**
     * 返回键事件，弹出退出确认框
     */
    @EventSubscribe("on_back_press")
    public void on(BackPressEvent event) {
        // The exit dialog itself checks manual_download and the download status.
        downloadHandler.showExitDialog();
    }

    /**
     * A connected event clears both flags. A disconnected one marks first_set_fps false. The first
     * time, high fps is chosen. Later times follow the stored high-fps setting, and the cellular
     * row is always requested. A 30 fps game forces both flags to false. Example: on the first
     * disconnect in a 60 fps game, the cellular row is shown and a request to switch to high fps
     * is sent.
     */
    @EventSubscribe("on_socket_connected")
    public void on(SocketConnectedEvent event) {
        DownloadHandler handler = downloadHandler;
        boolean cellularChanged;
        boolean fpsChanged;
        if (event.connected) {
            fpsChanged = false;
            cellularChanged = false;
        } else {
            SharedPreferences preferences = ReporterFactory.getContext()
                    .getSharedPreferences("gaming_common", Context.MODE_PRIVATE);
            boolean isFirstSetFps = preferences.getBoolean("first_set_fps", true);
            //记录已经设置了高帧
            preferences.edit().putBoolean("first_set_fps", false).apply();
            fpsChanged = isFirstSetFps ? true : CommonUtils.isHighFps(container.getContext());
            cellularChanged = true;
        }
        // Null means no game setting has been seen yet. The setting is then loaded, and
        // applyGameSetting caches it, so later events take this first branch.
        if (handler.game30Fps != null) {
            handler.setCellularVisible(cellularChanged && !handler.game30Fps);
            handler.setHighFps(fpsChanged && !handler.game30Fps);
        } else {
            runtime.createState()
                    .loadSetting(runtime, (setting) -> handler.applyGameSetting(cellularChanged, fpsChanged, setting));
        }
    }

    @EventSubscribe("on_load_html")
    public void on(LoadHtmlEvent event) {
        // A pop-up page that has loaded comes to the front.
        if (webView != null) webView.bringToFront();
    }

    @EventSubscribe("va_install")
    public void on(VaInstallEvent event) {
        // Once the full game is installed, the menu offers to open it.
        if (ApkUtils.isInstalled(container.getContext(), RemoteConfig.getGamePackage())) {
            downloadHandler.updateDownloadStatus(DownloadHandler.DOWNLOADSTATUS_ALREADY_DOWNLOADED, true);
        }
    }

    @EventSubscribe("mobile_resolution")
    public final void on(MobileMenu.ResolutionEvent event) {
        if (this.qualityView != null) this.qualityView.setQuality(event.resolution);
    }

    @EventSubscribe("on_trial_remain")
    public final void on(TrialGameRemainResp event) {
        // The trial limit of the game, if any, shows in the free-time line.
        if (event == null || userPanel.freeTimeText == null) return;
        // A daily limit wins over a plain limit, and neither gives "". That empty value is still
        // stored, so a later user-info answer hides the free-time line. The early return on an
        // unbound text leaves the previous trialMessage in place.
        String message = event.isDaily() ? event.getDailyMessage()
                : event.isLimit() ? event.getLimitMessage() : "";
        trialMessage = message;
        // An empty message leaves the line's visibility to the user-info handler.
        if (!TextUtils.isEmpty(message)) {
            userPanel.freeTimeText.setText(message);
            CommonUtils.setVisible(userPanel.freeTimeText);
        }
    }

    /**
     * Panel text needs all nine views bound. Without them, only the download-hint scheduling below
     * runs. A null event skips both the text and the quality refresh.
     */
    @EventSubscribe("on_user_info")
    public final void on(UserInfoResponse event) {
        UserInfoPanel panel = userPanel;
        if (panel.vipPanel != null && panel.vipInfoText != null && panel.freeTimeValue != null
                && panel.timePanel != null && panel.accountText != null && panel.payTimeValue != null
                && panel.remainTimeText != null && panel.freeTimeText != null
                && panel.gameTitleText != null) {
            if (event != null) {
                panel.gameTitleText.setText(MiniConfig.INSTANCE.getGameTitle());
                panel.accountText.setText(MiniConfig.INSTANCE.getAccountTitle());
                panel.remainTimeText.setText(MiniConfig.INSTANCE.getRemainTitle());
                // 免费时长
                panel.freeTimeValue.setText(TimeFormatter.INSTANCE.format(event.free_time_left,
                        R.array.time_count_format_array_eng));
                // the trial text stays when the trial answer came first
                if (TextUtils.isEmpty(trialMessage)) CommonUtils.setViewGone(panel.freeTimeText);
                isVip = event.isVip();
                //vip 显示 非vip 隐藏
                if (isVip) {
                    panel.vipInfoText.setText(event.getMenuVipShortInfoMobile());
                    CommonUtils.setVisible(panel.vipPanel);
                } else {
                    CommonUtils.setViewGone(panel.vipPanel);
                }
                //设置套餐时间
                if (event.m_pay_time > 0) {
                    String time = TimeFormatter.INSTANCE.format(
                            event.m_pay_time, R.array.time_count_format_array_eng);
                    // Smaller text is used when both labels are long. A five-character remain
                    // title with a seven-character time gives 9 sp, and anything else gives 10 sp.
                    float textSize = (panel.remainTimeText.length() > 4 && time.length() > 6) ? 9.0f
                            : 10.0f;
                    panel.payTimeValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                    panel.payTimeValue.setText(time);
                    CommonUtils.setVisible(panel.timePanel);
                } else {
                    CommonUtils.setViewGone(panel.timePanel);
                }

                // Only a non-empty game code is forwarded to the runtime's RTC reporter.
                if (event.gamePlaying != null && !TextUtils.isEmpty(event.gamePlaying.gameCode)) {
                    runtime.getRtcReporter().setGameCode(event.gamePlaying.gameCode);
                }
            }
            if (runtime.getCurrentRequest() != null && event != null && qualityView != null) {
                qualityView.setQuality(runtime.getCurrentRequest().quality);
            }
        }

        // This block runs even when the panel views are unbound or the event is null. Scheduling
        // then depends only on the event carrying gamePlaying.
        DownloadHandler handler = downloadHandler;
        boolean officeSwitch =
                RemoteConfig.INSTANCE.getBoolean("mini", "download_office_switch", false);
        int delay = RemoteConfig.INSTANCE.getInt("mini", "download_delay", 0);
        // The hint needs the switch on, a positive delay and an environment that AppEnv does not
        // report as restricted.
        boolean showHint = officeSwitch && delay > 0 && !AppEnv.isRestricted(container.getContext());
        if (showHint && event != null && event.gamePlaying != null) {
            // Skipped once the package is complete or already installed, or once the dialog has
            // been shown, since showDownloadDialog sets tips_shown.
            if (handler.downloadStatus != DownloadHandler.DOWNLOADSTATUS_COMPLETED &&
                    handler.downloadStatus != DownloadHandler.DOWNLOADSTATUS_ALREADY_DOWNLOADED &&
                    !CommonUtils.getMiniPrefs().getBoolean("tips_shown", false)) {
                // syncTime is compared with elapsedRealtime in milliseconds, and playTime is added
                // as seconds. Example: delay 600, syncTime 30 000 ms ago and playTime 120 give
                // played 150 and remain 450, so the dialog task runs in 450 000 ms. A game already
                // past 600 s schedules nothing.
                long playedSeconds = (SystemClock.elapsedRealtime() - event.gamePlaying.syncTime) / 1000
                        + event.gamePlaying.playTime;
                long remainSeconds = delay - playedSeconds;
                Logger.info(DownloadHandler.TAG, "config delay:" + delay + " playingTime:" + playedSeconds +
                        " delay:" + remainSeconds);

                if (remainSeconds > 0) {
                    // Any pending task is removed before posting, so repeated answers keep one
                    // pending hint, timed from the latest answer. The runnable is created once and
                    // reused.
                    if (handler.delayedDownloadTask != null) {
                        CGApp.getMainHandler().removeCallbacks(handler.delayedDownloadTask);
                    }
                    if (handler.delayedDownloadTask == null) {
                        handler.delayedDownloadTask = handler::onDownloadDialogTap;
                    }
                    CGApp.getMainHandler().postDelayed(handler.delayedDownloadTask, remainSeconds * 1000);
                }
            }
        }
    }

    /**
     * Only refreshes the remote config; nothing in the event is read.
     */
    @EventSubscribe("net poor full speed download")
    public void on(FullSpeedDownloadEvent event) {
        RemoteConfig.INSTANCE.refresh();
    }

    /**
     * Holds the menu's account and stats views and the tab state. Its click handlers act on the
     * outer menu and its download handler.
     */
    public final class UserInfoPanel implements GamingStatsReporter.StatsListener {
        @Nullable
        public TextView regionText;

        @Nullable
        public TextView delayText;

        @Nullable
        public View leftPanel;

        @Nullable
        public View rightPanel;

        @Nullable
        public View centerPanel;

        @Nullable
        public Button actionButton;

        @Nullable
        public View vipPanel; // vip 标识栏
        @Nullable
        public View timePanel; // 套餐时长

        @Nullable
        public View gamePanel;

        @Nullable
        public TextView freeTimeText;

        @Nullable
        public TextView vipInfoText; // vip 信息

        @Nullable
        public TextView accountText;

        @Nullable
        public TextView freeTimeValue; // 免费时长

        @Nullable
        public TextView payTimeValue; // 套餐剩余时长

        @Nullable
        public TextView remainTimeText;

        @Nullable
        public TextView gameTitleText;

        @Nullable
        public View dividerView;
        public boolean isSelected = false;

        @Override
        public final void onStats(GamingStatsReporter.StatsDisplay statsDisplay) {
            // Stats are written only when both text views and container are attached and the menu
            // is visible, with a null menu counted as gone. Otherwise the update is dropped, not
            // queued.
            final boolean visible = regionText != null && delayText != null && ViewCompat
                    .isAttachedToWindow(regionText) && ViewCompat
                    .isAttachedToWindow(delayText) && (menuView == null ? View.GONE
                    : menuView.getVisibility()) == View.VISIBLE && ViewCompat
                    .isAttachedToWindow(container);
            if (visible) {
                statsDisplay.showRegion(runtime.getCurrentRequest(), regionText);
                statsDisplay.showDelay(runtime.getCurrentRequest(), delayText);
            }
        }

        //tab栏选中切换
        public void setSelectedState(boolean selected) {
            // Needs both panels bound. The left panel is selected and bold when selected, normal
            // otherwise. The right panel shows only while selected.
            if (leftPanel != null && rightPanel != null) {
                leftPanel.setSelected(selected);
                if (leftPanel instanceof TextView) {
                    ((TextView) leftPanel).setTypeface(leftPanel
                            .isSelected() ? Typeface.defaultFromStyle(Typeface.BOLD)
                            : Typeface.defaultFromStyle(Typeface.NORMAL));
                }
                rightPanel.setVisibility(selected ? View.VISIBLE : View.GONE);
            }
        }

        public void onBackClick(View view) {
            // The menu hides first, which pauses the runtime, and then the exit dialog decides
            // whether to leave.
            setMenuVisibility(View.GONE);
            downloadHandler.showExitDialog();
        }

        public void onGetTimeClick(View view) {
            ReporterFactory.getReporter().report("mini_menu_get_time", null);
            // Without a host activity, the click only reports. Once the payment flow's callback
            // runs, user info is requested again so the time values refresh.
            Activity host = CommonUtils.findActivityFromView(container);
            if (host == null) return;
            ServiceLocator.get(PaymentService.class).openGetTime(
                    host, null, () -> EventBusProvider.bus
                            .post(new UserInfoRequest(MobileMenu.this::on)), null);
        }

        /**
         * Starts the FAQ screen from the first view's context.
         */
        public void onFaqClick(View view, View view1) {
            FaqActivity.start(view.getContext());
        }

        public void onVipClick(View view) {
            setSelectedState(true);
        }
    }

    /**
     * Listens to its own DownloadManager and to network changes. It keeps downloadStatus as the
     * one state read by the button, the exit dialog, the hint scheduler and the network handler.
     * Callbacks move the status to PREPARED, PROGRESSING, PAUSE, FAILED or COMPLETED.
     * ALREADY_DOWNLOADED is set when the game is installed or the manager reports it.
     */
    public final class DownloadHandler implements DownloadManager.Listener, NetworkListener {
        static final String TAG = "MobileMenuHandler";

        /*
         * 状态
         */
        static final byte DOWNLOADSTATUS_NONE = 0;

        static final byte DOWNLOADSTATUS_PREPARED = 1;

        static final byte DOWNLOADSTATUS_PROGRESSING = 2;

        static final byte DOWNLOADSTATUS_PAUSE = 3;

        static final byte DOWNLOADSTATUS_COMPLETED = 4;

        static final byte DOWNLOADSTATUS_FAILED = 5;

        static final byte DOWNLOADSTATUS_ALREADY_DOWNLOADED = 6;

        public boolean initialized = false;

        /**
         * Task of the manager built in the constructor. Every start, pause and resume goes through
         * it.
         */
        public final DownloadManager.Task downloader;

        @Nullable
        public DownloadInfo downloadInfo;

        public byte downloadStatus = DOWNLOADSTATUS_NONE;

        /**
         * errorCode is the last onDownloadError code, read to choose between a fresh restart and a
         * resume. remainingBytes is the bytes left, used in the mobile-data prompt.
         * progressPercent is the whole percent shown in the pause and exit texts.
         */
        public int errorCode = 0;
        public long remainingBytes = 0;
        public int progressPercent = 0;

        // 是否收到过下载进度回调
        public boolean progressShown = false;

        // 是否被手动暂停（下载恢复时清除）
        public boolean userPaused = false;

        public FullSpeedDownloadDialog fullSpeedDialog = null;
        @Nullable
        public Runnable delayedDownloadTask; // 延迟弹出下载提示的任务

        /*----------------------------------下载进度提醒------------------------------------------*/
        public long totalSize = 0;
        /*----------------------------------网络提示逻辑------------------------------------------*/
        public CountdownTimer countdownTimer;
        /**
         * Ticks carried over from earlier mobile-data periods, added each time wifi returns.
         */
        public int elapsedTicks = 0;
        /*----------------------------------30帧的游戏需求------------------------------------------*/
        @Nullable
        public Boolean game30Fps = null;

        /*----------------------------------UI CONTROL------------------------------------------*/
        public ConstraintLayout containerLayout;
        /**
         * These views and the button, bar and red dot are written without null checks by
         * updateDownloadStatus and the progress callbacks. They must be bound before the
         * downloader reports.
         */
        public TextView progressText;
        @Nullable
        public TextView hintText;
        public TextView actionText;
        public IconButton downloadButton;
        public ProgressBar progressBar;
        public ImageView redDotView;
        @Nullable
        public SwitchButton netSwitch;

        @Nullable
        public SwitchImageView netSwitchImage;

        @Nullable
        public SwitchButton ballSwitch;
        @Nullable
        public SwitchButton fpsSwitch;

        @Nullable
        public SwitchImageView fpsSwitchImage;

        @Nullable
        public SwitchImageView ballSwitchImage;

        @Nullable
        public LinearLayout rootLayout;

        @Nullable
        public LinearLayout sideLayout;

        @Nullable
        public LinearLayout cellularLayout;

        @Nullable
        public LinearLayout highFpsLayout;

        @Nullable
        public View topSpacer;
        @Nullable
        public View bottomSpacer;
        /**
         * Read once at construction, like the four cellular settings below. Later config changes
         * do not reach them.
         */
        public final boolean patchEnabled;

        public final boolean cellularIncreaseEnabled;

        public final boolean cellularSingleType;

        public final int cellularRemindTime;

        public final String cellularRemindText;

        /**
         * Set by the first reminder. It blocks later reminders only for the single type.
         */
        public boolean isShown = false;

        /**
         * Shows the network-stats tip once, the first time the user turns the display off; turning
         * it on never uses up the one-time flag. The preferences are opened lazily and cached in
         * LocalPrefs.sp.
         */
        public final void showNetTips(boolean showNetwork) {
            SharedPreferences sp = LocalPrefs.sp;
            if (sp == null) {
                sp = CGApp.getAppContext().getSharedPreferences("cg_mini_local", Context.MODE_PRIVATE);
                LocalPrefs.sp = sp;
            }
            boolean firstClose = sp.getBoolean("is_first_close_net_tips", true);

            if (firstClose) {
                if (!showNetwork) {
                    // The flag is cleared before the tip is posted, so later closes skip the tip.
                    LocalPrefs.INSTANCE.putBoolean("is_first_close_net_tips", false);
                    EventBusProvider.bus.post(new GamingTips.ShowEvent(
                            CGApp.getAppContext().getString(R.string.gaming_net_stat_tips), 5000));
                }
            }
        }

        /**
         * Registers itself as the manager's listener and wires the countdown to remindCellular on
         * the main handler. cellular_increase_switch must be 1 to enable the countdown. The type
         * "single" limits the reminder to one showing, and the remind time defaults to 60.
         */
        public DownloadHandler() {
            DownloadManager manager = new DownloadManager();
            downloader = manager.new TaskImpl();
            manager.addListener(this);
            countdownTimer = new CountdownTimer(CGApp.getMainHandler(), this::remindCellular);
            cellularIncreaseEnabled = RemoteConfig.INSTANCE.getInt("mini",
                    "cellular_increase_switch", 0) == 1;
            cellularSingleType = "single".equals(
                    RemoteConfig.INSTANCE.getValue("mini", "cellular_increase_type"));
            cellularRemindTime = RemoteConfig.INSTANCE.getInt("mini",
                    "cellular_increase_remind_time", 60);
            cellularRemindText = RemoteConfig.INSTANCE.getText("mini",
                    "cellular_increase_remind_text", "");
            patchEnabled = PatchHelper.isPatchSupported();
        }

        /** After cellularRemindTime s on mobile data: the reminder, only once for type "single". */
        void remindCellular() {
            if (cellularSingleType && isShown) return;
            isShown = true;
            if (!TextUtils.isEmpty(cellularRemindText)) CommonUtils.showToastText(cellularRemindText);
        }

        /**
         * Without a game block, nothing is cached or changed, so a later socket event loads the
         * setting again.
         */
        public void applyGameSetting(boolean cellularChanged, boolean fpsChanged,
                @NonNull CommonSettingResponse setting) {
            if (setting.game != null) {
                game30Fps = setting.game.fps == 30;
                setCellularVisible(cellularChanged && !game30Fps);
                setHighFps(fpsChanged && !game30Fps);
            }
        }

        /**
         * The orientation changes only when all four layouts are bound; otherwise none of them
         * change.
         */
        public final void setLayoutVertical(boolean vertical) {
            int orientation = vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
            if (rootLayout != null && sideLayout != null && cellularLayout != null
                    && highFpsLayout != null) {
                rootLayout.setOrientation(orientation);
                sideLayout.setOrientation(orientation);
                cellularLayout.setOrientation(orientation);
                highFpsLayout.setOrientation(orientation);
            }
        }

        @Override
        public void onNetworkConnected() {
            Logger.info(TAG, "network connected");
        }

        @Override
        public void onNetworkDisconnected() {
            Logger.info(TAG, "network disconnected");
        }

        /**
         * Sets PREPARED first, then either marks COMPLETED, starts automatically on wifi, or shows
         * saved progress. Without a positive info size, totalSize keeps its previous value, which
         * may be 0.
         */
        @Override
        public void onDownloadPrepared() {
            if (downloadInfo != null && downloadInfo.totalSize > 0) totalSize = downloadInfo.totalSize;
            updateDownloadStatus(DOWNLOADSTATUS_PREPARED, true);
            remainingBytes = totalSize;

            boolean disableAutoDownload =
                    RemoteConfig.INSTANCE.getBoolean("mini", "manual_download", false);
            if (downloader.isCompleted()) {
                updateDownloadStatus(DOWNLOADSTATUS_COMPLETED, true);
            } else {

                // An automatic start needs manual_download off and wifi. Otherwise the user starts
                // the download from the button or from the hint dialog.
                if (!disableAutoDownload && NetworkMonitor.INSTANCE.isWifi()) {
                    RemoteConfig.INSTANCE.putBoolean("mini_store", "is_download_complete", false);
                    downloader.start(container.getContext(), downloadInfo, false, false);
                } else {
                    long downloadedBytes;
                    // Uses the locally stored patch progress when patching is supported and has
                    // progress. Otherwise it uses the task's own byte count.
                    if (patchEnabled && PatchHelper.hasPatchProgress()) {
                        downloadedBytes = LocalPrefs.INSTANCE.getLong(CGApp.getAppContext(), "patch_progress");
                        Logger.info("PatchUtil", "getPatchProgress, " + downloadedBytes);
                    } else {
                        downloadedBytes = downloader.getDownloadedBytes();
                    }

                    // Before the user has ever started a download, the progress views are hidden
                    // and the button offers to start one.
                    if (!CommonUtils.getMiniPrefs().getBoolean("user_started", false)) {
                        progressBar.setVisibility(View.GONE);
                        progressText.setVisibility(View.GONE);
                        RemoteConfig.INSTANCE.refresh();
                        downloadButton.setText(R.string.gaming_download_go_download_game);
                        downloadButton.setIcon(null);
                    } else {
                        // Example: totalSize 1 073 741 824 with 268 435 456 downloaded gives 256
                        // MiB / 1024 MiB × 100 = 25. The text then ends in 25%, and the bar is set
                        // to 25.
                        String progress = CGApp.getAppResources()
                                .getString(R.string.gaming_download_pause_text) +
                                Math.min((int) (downloadedBytes / 1.048576E06 / ((remainingBytes <= 0 ? 1 : remainingBytes) / 1.048576E06) *
                                        100.0), 99) + "%";

                        // Integer form of the same ratio, clamped to 0..100 so the bar stays in
                        // range even when downloadedBytes exceeds the divisor (a divisor of 1 when the size
                        // is unknown); the text above is capped at 99 like the other progress texts.
                        int percent = (int) Math.max(0, Math.min(100,
                                downloadedBytes * 100 / (remainingBytes <= 0 ? 1 : remainingBytes)));
                        progressText.setText(progress);
                        progressBar.setProgress(percent);
                    }

                    // The same ratio is kept for later pause and exit texts. remainingBytes then
                    // drops by the downloaded count, to 805 306 368 in that example.
                    progressPercent = (int) ((downloadedBytes / 1.048576E06) /
                            ((remainingBytes <= 0 ? 1 : remainingBytes) / 1.048576E06) * 100.0);
                    remainingBytes -= downloadedBytes;
                    RemoteConfig.INSTANCE.putBoolean("mini_store", "is_download_complete", false);
                }
            }
        }

        /**
         * Does nothing without a current request. Both switches are locked until the server
         * answers, and the body asks for fps "high" or "30" for this game. On failure, both
         * switches unlock and revert to the opposite of enabled. On success, they unlock, the
         * choice is saved locally and frame_rate is reported.
         */
        public void setHighFps(boolean enabled) {
            if (runtime.getCurrentRequest() == null) {
                return;
            }
            if (fpsSwitch != null) fpsSwitch.setEnabled(false);
            if (fpsSwitchImage != null) fpsSwitchImage.setEnabled(false);
            SimpleHttp.JsonRequest<SimpleHttp.Response> request =
                    new SimpleHttp.JsonRequest<SimpleHttp.Response>(CGService.buildUrl("/api/v2" +
                            "/client_data_transparent_transmission/%s",
                            runtime.getCurrentRequest().gameCode)) {
                        {
                            // Runs as the request's instance initialiser, so body and both
                            // callbacks are set before send is called below.
                            try {
                                JSONObject root = new JSONObject();

                                JSONObject data = new JSONObject();
                                data.put("fps", enabled ? "high" : "30");

                                root.put("user_id", ServiceLocator.get(LoginStateManager.class)
                                        .getUserId());
                                root.put("game_code", runtime.getCurrentRequest().gameCode);
                                root.put("op", "change_fps");
                                root.put("op_data", data);
                                body = root.toString();
                            } catch (JSONException ignored) {
                            }
                            successCallback = response -> onResponse(enabled, response);
                            failureCallback = (code, msg) -> {
                                if (fpsSwitch != null) {
                                    fpsSwitch.setEnabled(true);
                                    fpsSwitch.setChecked(!enabled);
                                }
                                if (fpsSwitchImage != null) {
                                    fpsSwitchImage.setEnabled(true);
                                    fpsSwitchImage.setIsOn(!enabled);
                                }
                                Logger.info(TAG, "high-fps switch failure, code = " + code + ", msg = " +
                                        msg);
                            };
                        }

                        public void onResponse(boolean enable, SimpleHttp.Response response) {
                            Logger.info(TAG, "high-fps switch success");
                            if (fpsSwitch != null) fpsSwitch.setEnabled(true);
                            if (fpsSwitchImage != null) fpsSwitchImage.setEnabled(true);
                            CommonUtils.setMobileHighFps(container.getContext(), enable);
                            HashMap<String, Object> extra = new HashMap<>();
                            if (runtime.getCurrentRequest() != null) {
                                extra.put("type", enable ? 1 : 0);
                            }
                            // Each switch is set only when its state differs, so a matching switch
                            // is left untouched.
                            if (fpsSwitch != null && fpsSwitch.checked != enable) {
                                fpsSwitch.setChecked(enable);
                            }
                            if (fpsSwitchImage != null && fpsSwitchImage.isOn != enable) {
                                fpsSwitchImage.setIsOn(enable);
                            }
                            ReporterFactory.getReporter().report("frame_rate", extra);
                        }
                    };
            SimpleHttp.JsonRequest.send(request);
        }

        @Override
        public void onDownloadPaused(long current, long total) {
            updateDownloadStatus(DOWNLOADSTATUS_PAUSE, true);
        }

        /**
         * Hidden when show is false or when the request is isHmyGame, isHszGame or isAliGame.
         * Without the layout or a current request, nothing changes.
         */
        public final void setCellularVisible(boolean show) {
            if (cellularLayout == null || runtime.getCurrentRequest() == null) {
                return;
            }
            cellularLayout.setVisibility(show
                    && !runtime.getCurrentRequest().isHmyGame()
                    && !runtime.getCurrentRequest().isHszGame()
                    && !runtime.getCurrentRequest().isAliGame() ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onDownloadProgress(long downloadedSize, long total) {
            // The raw byte count goes to the RTC reporter, when one exists, before any percentage
            // work.
            IRtcReporter reporter = rtcReporter;
            if (reporter != null) {
                reporter.setProp(IRtcReporter.RtcProp.download_progress, downloadedSize);
            }

            // The download's own total is taken when known. Otherwise an unknown or zero size
            // falls back to 2147483648 bytes (2 GiB) so the division below never divides by zero.
            if (total > 0) totalSize = total;
            if (totalSize <= 0) {
                totalSize = 2147483648L;
            }

            // Example: totalSize 2 147 483 648 with 1 073 741 824 done gives bar 50,
            // progressPercent 50 and remaining 1 073 741 824. At 100%, the text still reads 99%.
            int percentage = (int) Math.max(0, Math.min(100, downloadedSize * 100 / totalSize));
            progressPercent = (int) ((downloadedSize / 1.048576E06) /
                    (totalSize / 1.048576E06) * 100.0);
            remainingBytes = totalSize - downloadedSize;
            String progress = CGApp.getAppResources()
                    .getString(R.string.gaming_download_progress_text) +
                    Math.min(progressPercent, 99) + "%";
            // logStatus=false keeps this per-tick update out of the log.
            updateDownloadStatus(DOWNLOADSTATUS_PROGRESSING, false);
            progressBar.setProgress(percentage);
            progressText.setText(progress);
            // Records that progress was seen, which lets a later COMPLETED status open the install
            // dialog.
            progressShown = true;
        }

        @Override
        public void onNetworkChanged() {
            // On mobile data, an active or prepared download is paused unless manual mode is on or
            // the user paused it. On wifi, a paused download, or one that failed with a connect or
            // transfer error, resumes under the same conditions. Any other network type changes
            // nothing.
            boolean disableAutoDownload =
                    RemoteConfig.INSTANCE.getBoolean("mini", "manual_download", false);
            if (NetworkMonitor.INSTANCE.isMobile()) {
                if (downloadStatus == DOWNLOADSTATUS_PROGRESSING || downloadStatus == DOWNLOADSTATUS_PREPARED) {
                    if (!disableAutoDownload && !userPaused) {
                        downloader.pause();
                    }
                }
                if (cellularIncreaseEnabled) {
                    // Counts are zeroed first, so each mobile-data period starts its countdown
                    // afresh.
                    countdownTimer.baseCount = 0;
                    countdownTimer.count = 0;
                    countdownTimer.start(1000L, cellularRemindTime);
                }
            } else if (NetworkMonitor.INSTANCE.isWifi()) {
                // && binds tighter than ||, so PAUSE resumes whatever errorCode holds, while
                // FAILED needs ERROR_CONNECT or ERROR_TRANSFER.
                boolean needResumeTask = downloadStatus == DOWNLOADSTATUS_PAUSE ||
                        downloadStatus == DOWNLOADSTATUS_FAILED &&
                                (errorCode == DownloadManager.ERROR_CONNECT || errorCode == DownloadManager.ERROR_TRANSFER);
                if (needResumeTask) {
                    if (!disableAutoDownload && !userPaused) {
                        downloader.resume();
                    }
                }
                if (cellularIncreaseEnabled) {
                    // The finished count is added to elapsedTicks, the counter goes back to
                    // baseCount and the pending tick is removed, which stops the countdown.
                    elapsedTicks += countdownTimer.count;
                    countdownTimer.count = countdownTimer.baseCount;
                    countdownTimer.handler.removeCallbacks(countdownTimer.tickTask);
                }
            }
        }

        @Override
        public void onAlreadyDownloaded() {
            updateDownloadStatus(DOWNLOADSTATUS_ALREADY_DOWNLOADED, true);
        }

        @Override
        public void onDownloadComplete() {
            updateDownloadStatus(DOWNLOADSTATUS_COMPLETED, true);
        }

        @Override
        public void onDownloadError(int code, String message) {
            Logger.info(TAG, "onDownloadError, code: " + code +
                    ", msg: " + message);
            // errorCode is stored before the status, so the button and the wifi resume see the
            // matching code.
            errorCode = code;
            updateDownloadStatus(DOWNLOADSTATUS_FAILED, true);
            // 错误码 3 时提示存储空间不足
            if (downloadStatus == DOWNLOADSTATUS_FAILED && errorCode == DownloadManager.ERROR_NO_SPACE) {
                CommonUtils.showErrorToastText(CGApp.getAppResources()
                        .getString(R.string.gaming_download_no_space));
            }
        }

        @Override
        public void onDownloadResumed() {
            // Any resume clears the user-pause mark, so later network changes may pause the
            // download automatically again.
            userPaused = false;
            updateDownloadStatus(DOWNLOADSTATUS_PROGRESSING, true);
        }

        @Override
        public void onDownloadStarted(DownloadInfo info) {
            updateDownloadStatus(DOWNLOADSTATUS_PROGRESSING, true);
        }

        /**
         * Acts by status. PAUSE resumes, asking first on mobile data. PROGRESSING pauses and marks
         * it as user-paused, so network changes will not resume it. PREPARED starts, asking first
         * on mobile data. FAILED restarts from scratch for ERROR_BAD_FILE and otherwise resumes.
         * COMPLETED installs and ALREADY_DOWNLOADED launches, both then hiding the menu. NONE does
         * nothing.
         */
        public void onDownloadButtonClick(View view) {
            if (DOWNLOADSTATUS_PAUSE == downloadStatus) {
                // 继续下载
                if (NetworkMonitor.INSTANCE.isMobile()) {
                    showMobileDataDialog(downloader::resume);
                } else {
                    downloader.resume();
                }
            } else if (DOWNLOADSTATUS_PROGRESSING == downloadStatus) {
                userPaused = true;
                downloader.pause();
            } else if (DOWNLOADSTATUS_PREPARED == downloadStatus) {
                if (NetworkMonitor.INSTANCE.isMobile()) {
                    showMobileDataDialog(new StartDownloadAction(this));
                } else {
                    startDownload(true);
                }
            } else if (DOWNLOADSTATUS_FAILED == downloadStatus) {
                if (errorCode == DownloadManager.ERROR_BAD_FILE) {
                    // 重新开始下载
                    downloader.start(container.getContext(), downloadInfo, true,
                            false);
                } else if (NetworkMonitor.INSTANCE.isMobile()) {
                    showMobileDataDialog(downloader::resume);
                } else {
                    downloader.resume();
                }
            } else if (DOWNLOADSTATUS_COMPLETED == downloadStatus) {
                ReporterFactory.getReporter().report("mini_full_package_installed", null);
                ApkUtils.install(container.getContext(),
                        downloader.getFilePath(), RemoteConfig.getGamePackage(), null);
                setMenuVisibility(View.GONE);
            } else if (DOWNLOADSTATUS_ALREADY_DOWNLOADED == downloadStatus) {
                ReporterFactory.getReporter().report("mini_full_package_open", null);
                ApkUtils.launch(container.getContext(),
                        downloadHandler.downloader.getFilePath(),
                        RemoteConfig.INSTANCE.getValue("mini", "apk_package"));
                setMenuVisibility(View.GONE);
            }
        }

        /**
         * compelOpen true reports a first user start; false skips the report. Either way
         * user_started is saved, so onDownloadPrepared later shows saved progress instead of the
         * start prompt.
         */
        public final void startDownload(boolean compelOpen) {
            if (compelOpen) {
                boolean userStarted = CommonUtils.getMiniPrefs().getBoolean("user_started", false);
                if (!userStarted) {
                    ReporterFactory.getReporter()
                            .report("mini_full_package_start_download", null);
                }
            }
            CommonUtils.getMiniPrefs().edit().putBoolean("user_started", true).apply();
            downloader.start(container.getContext(), downloadInfo, false,
                    false);
        }

        /**
         * Stores the status and redraws the ball dot, red dot, button, progress views and hint
         * text. logStatus only controls logging.
         */
        public final void updateDownloadStatus(byte status, boolean logStatus) {
            if (logStatus) {
                Logger.info(TAG, "updateDownloadStatus " + status);
            }
            downloadStatus = status;
            // COMPLETED and ALREADY_DOWNLOADED share the downloaded label; every other status
            // shows the download label.
            if (status == DOWNLOADSTATUS_ALREADY_DOWNLOADED || status == DOWNLOADSTATUS_COMPLETED) {
                actionText.setText(
                        CGApp.getAppResources().getString(R.string.gaming_download_already_downloaded));
            } else {
                actionText.setText(CGApp.getAppResources()
                        .getString(R.string.gaming_download_go_download_game));
            }
            downloadButton.setVisibility(View.VISIBLE);

            // The red dot shows only with the config flag on, an unrestricted environment, and a
            // status other than PROGRESSING or ALREADY_DOWNLOADED. Here the ball's dot and the
            // menu's dot get the same value.
            boolean showRedPoint = RemoteConfig.INSTANCE.getBoolean("mini", "download_red_dot_enable", false);
            boolean invisible = !showRedPoint || AppEnv.isRestricted(
                    container.getContext());
            if (status == DOWNLOADSTATUS_PROGRESSING || status == DOWNLOADSTATUS_ALREADY_DOWNLOADED) {
                invisible = true;
            }
            floatingHandler.showRedDot(!invisible);
            redDotView.setVisibility(invisible ? View.INVISIBLE : View.VISIBLE);

            if (status == DOWNLOADSTATUS_COMPLETED) {
                ReporterFactory.getReporter().report("mini_full_package_completed", null);
                downloadButton.setText(R.string.common_upgrade_click_install);
                downloadButton.setIcon(null);
                Activity activity = CommonUtils.findActivityFromView(container);
                // The install dialog appears only when progress was seen in this session, so a
                // package that was already complete at prepare time brings up no dialog.
                if (activity != null && progressShown) {
                    String content = activity.getString(R.string.gaming_download_done_prompt);
                    String leftText = activity.getString(R.string.gaming_download_install_now);
                    String rightText = activity.getString(R.string.gaming_download_continue_play);
                    View.OnClickListener leftListener = (v) -> {
                        ReporterFactory.getReporter()
                                .report("mini_full_package_installed",
                                        null);
                        ApkUtils
                                .install(container.getContext(),
                                        downloader.getFilePath(),
                                        RemoteConfig.getGamePackage(),
                                        null);
                        setMenuVisibility(View.GONE);

                        ReporterFactory.getReporter()
                                .report("mini_full_package_compeleted_notice_1",
                                        null);
                    };
                    View.OnClickListener rightListener = (v) -> ReporterFactory.getReporter()
                            .report("mini_full_package_compeleted_notice_2",
                                    null);

                    ConfirmDialogBuilder builder = new ConfirmDialogBuilder(activity);
                    builder.message = content;
                    builder.positiveText = leftText;
                    builder.positiveListener = leftListener;
                    builder.negativeText = rightText;
                    builder.negativeListener = rightListener;
                    builder.create();
                    builder.show();

                    ReporterFactory.getReporter()
                            .report("mini_full_package_compeleted_notice", null);
                }
            } else if (status == DOWNLOADSTATUS_PAUSE) {
                // The text uses the stored progressPercent, capped at 99.
                RemoteConfig.INSTANCE.refresh();
                downloadButton.setText(R.string.gaming_download_continue);
                downloadButton.setIcon(R.drawable.gaming_ic_icon_cp_download);

                String progress = CGApp.getAppResources()
                        .getString(R.string.gaming_download_pause_text) +
                        Math.min(progressPercent, 99) + "%";
                progressText.setText(progress);
            } else if (status == DOWNLOADSTATUS_PROGRESSING) {

                downloadButton.setText(R.string.gaming_download_pause);
                downloadButton.setIcon(R.drawable.gaming_ic_icon_cp_pause);
            } else if (status == DOWNLOADSTATUS_FAILED) {

                downloadButton.setText(R.string.common_retry);
                downloadButton.setIcon(null);
                progressText.setText(R.string.gaming_download_error_pls_download_again);
            } else if (status == DOWNLOADSTATUS_ALREADY_DOWNLOADED) {

                downloadButton.setText(R.string.general_download_launch);
                downloadButton.setIcon(null);
            }
            // The progress bar and text hide for the two finished states and show for all others.
            progressBar.setVisibility(status == DOWNLOADSTATUS_ALREADY_DOWNLOADED
                    || status == DOWNLOADSTATUS_COMPLETED ? View.GONE : View.VISIBLE);
            progressText.setVisibility(status == DOWNLOADSTATUS_ALREADY_DOWNLOADED
                    || status == DOWNLOADSTATUS_COMPLETED ? View.GONE : View.VISIBLE);

            // The hint text, when bound, is hidden on every status change.
            if (hintText != null) {
                RemoteConfig.INSTANCE.refresh();
                hintText.setVisibility(View.GONE);
            }

        }

        public void onFpsSwitchChanged(SwitchButton buttonView, boolean isChecked,
                boolean fromUser) {
            // The switch variant acts only when fromUser is true; the image variant
            // always applies the new state.
            if (fromUser)
                setHighFps(isChecked);
        }

        public void onFpsImageChanged(View view, boolean oldState, boolean newState) {
            setHighFps(newState);
        }

        /**
         * fromUser is passed on to setShowNetwork, while the image variant below always passes
         * true. Both variants also post the panel event and may show the one-time tip.
         */
        public void onNetSwitchChanged(SwitchButton buttonView, boolean isChecked,
                boolean fromUser) {
            if (isChecked) {
                ReporterFactory.getReporter().report("mini_run_net_state", null);
            }
            EventBusProvider.bus
                    .post(new NotifyDialogView.ShowEvent(isChecked));
            runtime.createState()
                    .setShowNetwork(runtime, isChecked, fromUser);
            showNetTips(isChecked);
        }

        public void onNetImageChanged(View view, boolean oldState, boolean newState) {
            if (newState) {
                ReporterFactory.getReporter().report("mini_run_net_state", null);
            }
            EventBusProvider.bus
                    .post(new NotifyDialogView.ShowEvent(newState));
            runtime.createState().setShowNetwork(runtime, newState, true);
            showNetTips(newState);
        }

        public void onBallSwitchChanged(SwitchButton buttonView, boolean isChecked,
                boolean fromUser) {
            // Only calls with fromUser true hide the ball, save the choice and report.
            if (fromUser) {
                EventBusProvider.bus
                        .post(new BallView.HideEvent(isChecked));
                CommonUtils.setMobileHideFloatingBall(container.getContext(), isChecked);
                ReporterFactory.getReporter()
                        .report(isChecked ? "floating_ball_hide" : "floating_ball_show", null);
            }
        }

        /**
         * Unlike the switch variant, the image variant hides or shows the ball, saves the choice
         * and reports on every change.
         */
        public void onBallImageChanged(View view, boolean oldState, boolean newState) {
            EventBusProvider.bus.post(new BallView.HideEvent(newState));
            CommonUtils.setMobileHideFloatingBall(container.getContext(), newState);
            ReporterFactory.getReporter()
                    .report(newState ? "floating_ball_hide" : "floating_ball_show", null);
        }

        /**
         * Only PREPARED and PAUSE open the dialog. The delayed task can fire after the status has
         * moved on, and then nothing shows.
         */
        public void onDownloadDialogTap() {
            if (DOWNLOADSTATUS_PREPARED == downloadStatus || DOWNLOADSTATUS_PAUSE == downloadStatus) {
                showDownloadDialog();
            }
        }

        /**
         * Needs a live activity. Marking tips_shown stops the user-info handler from scheduling
         * the hint again. The start button starts a prepared download without the first-start
         * report, or resumes a paused one, and shows a toast in every case. Back and outside
         * touches do not dismiss the dialog.
         */
        public final void showDownloadDialog() {
            Activity activity = CommonUtils.findActivityFromView(container);
            if (activity == null || activity.isFinishing()) return;

            ReporterFactory.getReporter().report("mini_ingame_download_notice", null);
            CommonUtils.getMiniPrefs().edit().putBoolean("tips_shown", true).apply();
            String content = activity.getString(R.string.gaming_download_dialog_prompt);
            String leftText = activity.getString(R.string.gaming_download_start_download_now);
            String rightText = activity.getString(R.string.gaming_download_continue_play);
            View.OnClickListener leftListener = (v) -> {
                if (downloadStatus == DOWNLOADSTATUS_PREPARED) {
                    startDownload(false);
                } else if (downloadStatus == DOWNLOADSTATUS_PAUSE) {
                    downloader.resume();
                }

                CommonUtils.showToastText(
                        activity.getString(R.string.gaming_download_has_start_download));
                ReporterFactory.getReporter().report("mini_ingame_download_notice_1", null);
            };
            View.OnClickListener rightListener = (v) -> ReporterFactory.getReporter()
                    .report("mini_ingame_download_notice_2", null);

            ConfirmDialogBuilder builder = new ConfirmDialogBuilder(activity);
            builder.message = content;
            builder.positiveText = leftText;
            builder.positiveListener = leftListener;
            builder.negativeText = rightText;
            builder.negativeListener = rightListener;
            builder.create();
            builder.cancelable = false;//on back press can't dismiss dialog
            builder.setCanceledOnTouchOutside(false);
            builder.show();
        }

        /**
         * 移动网络下下载前的流量提示
         */
        public final void showMobileDataDialog(Action run) {
            // Without a host activity, nothing shows and run is never called. The remaining size
            // falls back to totalSize when none is left. For example, 805 306 368 / 1 073 741 824
            // = 0.75 gives "0.75GB". Only the OK button calls run.
            Activity host = CommonUtils.findActivityFromView(container);
            if (host == null) return;
            DecimalFormat df = new DecimalFormat("#.##");
            if (this.remainingBytes <= 0) {
                this.remainingBytes =
                        totalSize;
            }
            String sizeText =
                    df.format(remainingBytes / 1.073741824E09) + "GB";
            String prompt =
                    host.getString(R.string.gaming_download_by_mobile_data_prompt) + sizeText;
            // The colour span covers exactly the size suffix at the end of the prompt.
            int start = prompt.length() - sizeText.length();
            int length = sizeText.length();
            SpannableStringBuilder msg = CommonUtils
                    .buildColoredString(prompt, start, length,
                            CGApp.getAppResources()
                                    .getColor(R.color.common_dialog_foreground_color));
            String okText = CGApp.getAppResources().getString(R.string.common_ok);
            String cancelText = CGApp.getAppResources().getString(R.string.common_cancel);
            View.OnClickListener okListener = v -> run.call();

            ConfirmDialogBuilder builder = new ConfirmDialogBuilder(host);
            builder.message = msg;
            builder.positiveText = okText;
            builder.positiveListener = okListener;
            builder.negativeText = cancelText;
            builder.negativeListener = null;
            builder.create();
            builder.show();
        }

        /**
         * 返回键时根据下载状态弹出退出确认框
         */
        public void showExitDialog() {
            // Starts from the plain quit dialog, which manual mode always keeps. Otherwise the
            // status may replace it. COMPLETED offers install or quit. PAUSE, PROGRESSING or
            // PREPARED warns with a titled dialog. ALREADY_DOWNLOADED with the game installed
            // offers to open it. Any other status keeps the quit dialog.
            String message =
                    CGApp.getAppResources().getString(R.string.gaming_quit_title_dc);
            String positiveText = CGApp.getAppResources().getString(R.string.common_ok);
            String negativeText = CGApp.getAppResources().getString(R.string.common_cancel);
            View.OnClickListener positiveListener = v -> {
                ReporterFactory.getReporter().report("mini_menu_back_aboard", null);
                finishHost(MobileMenu.this);
            };
            boolean manualDownload = RemoteConfig.INSTANCE.getBoolean("mini", "manual_download", false);
            View.OnClickListener negativeListener = null;
            String title = "";
            if (!manualDownload) {
                if (DOWNLOADSTATUS_COMPLETED == downloadStatus) {
                    ReporterFactory.getReporter().report("mini_exit_confirm_install", null);
                    message = CGApp.getAppResources()
                            .getString(R.string.gaming_download_install_prompt);
                    positiveText = CGApp.getAppResources().getString(R.string.gaming_download_install_now);
                    negativeText = CGApp.getAppResources().getString(R.string.common_quit_game);
                    positiveListener = v -> {
                        ReporterFactory.getReporter()
                                .report("mini_exit_confirm_install_1",
                                        null);
                        ApkUtils
                                .install(container.getContext(),
                                        downloader.getFilePath(),
                                        RemoteConfig.getGamePackage(),
                                        null);
                        setMenuVisibility(View.GONE);
                    };
                    negativeListener = v -> {
                        ReporterFactory.getReporter()
                                .report("mini_exit_confirm_install_2",
                                        null);
                        finishHost(MobileMenu.this);
                    };
                } else if (DOWNLOADSTATUS_PAUSE == downloadStatus ||
                        DOWNLOADSTATUS_PROGRESSING == downloadStatus ||
                        DOWNLOADSTATUS_PREPARED == downloadStatus) {
                    ReporterFactory.getReporter().report("mini_exit_confirm_download", null);
                    title = CGApp.getAppResources()
                            .getString(R.string.gaming_download_game_is_downloading);
                    message = CGApp.getAppResources()
                            .getString(R.string.gaming_download_quit_may_stop_download_progress) +
                            Math.min(progressPercent, 99) + '%';
                    // Here the positive button keeps the game running and only reports, while the
                    // negative one quits.
                    positiveText = CGApp.getAppResources().getString(R.string.common_cancel);
                    negativeText = CGApp.getAppResources().getString(R.string.gaming_quit);
                    positiveListener = v -> {
                        ReporterFactory.getReporter().report("mini_exit_confirm_download_1", null);
                    };
                    negativeListener = v -> {
                        finishHost(MobileMenu.this);
                        ReporterFactory.getReporter().report("mini_exit_confirm_download_2", null);
                    };
                } else if (downloadStatus == DOWNLOADSTATUS_ALREADY_DOWNLOADED &&
                        ApkUtils.isInstalled(container.getContext(),
                                RemoteConfig.getGamePackage())) {
                    ReporterFactory.getReporter().report("mini_exit_confirm_open_local", null);
                    message = CGApp.getAppResources()
                            .getString(R.string.gaming_download_open_local_game_prompt);
                    positiveText = CGApp.getAppResources().getString(R.string.common_ok);
                    negativeText = CGApp.getAppResources().getString(R.string.common_cancel);
                    positiveListener = v -> {
                        ReporterFactory.getReporter().report("mini_exit_confirm_open_local_1", null);
                        ApkUtils
                                .launch(container.getContext(),
                                        downloader.getFilePath(),
                                        RemoteConfig.INSTANCE.getString("mini",
                                                "apk_package", ""));
                    };
                    negativeListener = v -> {
                        ReporterFactory.getReporter().report("mini_exit_confirm_open_local_2", null);
                        finishHost(MobileMenu.this);
                    };
                }
            }
            // The status reports above are sent before this check, so they go out even when no
            // activity is found and no dialog shows.
            Activity activity = CommonUtils.findActivityFromView(container);
            if (activity == null) return;
            // A non-empty title exists only in the downloading case. That case uses the
            // DialogManager layout with a separate title.
            if (title.isEmpty()) {
                ConfirmDialogBuilder builder = new ConfirmDialogBuilder(activity);
                builder.message = message;
                builder.positiveText = positiveText;
                builder.positiveListener = positiveListener;
                builder.negativeText = negativeText;
                builder.negativeListener = negativeListener;
                builder.create();
                builder.show();
            } else {
                DialogManager.INSTANCE
                        .createDialog(activity, title, message, positiveText, negativeText, positiveListener, negativeListener)
                        .show();
            }
        }
    }
}
