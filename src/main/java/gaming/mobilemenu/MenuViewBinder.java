/*
 * bind must run before the menu is used, because it fills the view fields of the menu, its user
 * panel and its download handler, which those objects read later. unbind is its counterpart and is
 * called with the same menu. The download setup is asynchronous: it happens only when the remote
 * config refresh calls back, and handler.initialized is set only then. The fetcher in the static
 * field is a single instance, and every bind and unbind registers and unregisters it on the bus.
 */
package gaming.mobilemenu;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.netease.android.cloudgame.application.CGApp;
import com.netease.android.cloudgame.gaming.R;
import com.netease.android.cloudgame.gaming.view.notify.NotifyDialogView;

import app.config.RemoteConfig;
import app.event.EventBusProvider;
import app.gaming.downloader.DownloadInfo;
import app.gaming.menu.request.TrialRemainFetcher;
import app.gaming.menu.request.UserInfoFetcher;
import app.net.CGService;
import app.net.NetworkMonitor;
import app.plugin.util2.CommonUtils;

/**
 * Puts a MobileMenu on its container: inflates the menu layout, binds the views the menu uses,
 * wires their clicks and switches, adds the network overlay and the ball, registers the menu on
 * the event bus and prepares the download of the full game on offer. unbind undoes what
 * outlives the screen.
 */
public final class MenuViewBinder {
    /**
     * A single instance for every menu bound in the process, unlike the trial fetcher, which each
     * bind creates anew.
     */
    private static final UserInfoFetcher USER_INFO = new UserInfoFetcher();

    private MenuViewBinder() {
    }

    @NonNull
    public static MobileMenu bind(@NonNull MobileMenu menu) {
        FrameLayout container = menu.container;
        Context context = container.getContext();
        // The layout is inflated with attachToRoot false, so it gets the container's layout params
        // but must be added explicitly on the next lines.
        View view = LayoutInflater.from(context).inflate(R.layout.gaming_mobile_menu, container, false);
        // The menu starts hidden, and bind itself never makes it visible.
        view.setVisibility(View.GONE);
        container.addView(view);
        menu.menuView = view;
        menu.qualityView = view.findViewById(R.id.gaming_menu_quality);

        MobileMenu.UserInfoPanel panel = menu.userPanel;
        panel.gameTitleText = view.findViewById(R.id.gaming_menu_game_title);
        panel.regionText = view.findViewById(R.id.gaming_menu_region);
        panel.delayText = view.findViewById(R.id.gaming_menu_delay);
        panel.accountText = view.findViewById(R.id.gaming_menu_account);
        panel.vipPanel = view.findViewById(R.id.gaming_menu_vip_panel);
        panel.vipInfoText = view.findViewById(R.id.gaming_menu_vip_info);
        panel.freeTimeText = view.findViewById(R.id.gaming_menu_free_time_text);
        panel.freeTimeValue = view.findViewById(R.id.gaming_menu_free_time_value);
        panel.timePanel = view.findViewById(R.id.gaming_menu_time_panel);
        panel.remainTimeText = view.findViewById(R.id.gaming_menu_remain_title);
        panel.payTimeValue = view.findViewById(R.id.gaming_menu_pay_time_value);
        view.findViewById(R.id.gaming_menu_get_time).setOnClickListener(panel::onGetTimeClick);
        view.findViewById(R.id.gaming_menu_faq).setOnClickListener(v -> panel.onFaqClick(v, v));
        view.findViewById(R.id.gaming_menu_exit).setOnClickListener(panel::onBackClick);
        view.findViewById(R.id.gaming_menu_close).setOnClickListener(menu::onCloseClick);

        MobileMenu.DownloadHandler handler = menu.downloadHandler;
        handler.containerLayout = view.findViewById(R.id.gaming_menu_download);
        handler.actionText = view.findViewById(R.id.gaming_menu_download_action);
        handler.downloadButton = view.findViewById(R.id.gaming_menu_download_button);
        handler.progressBar = view.findViewById(R.id.gaming_menu_download_progress);
        handler.progressText = view.findViewById(R.id.gaming_menu_download_progress_text);
        handler.hintText = view.findViewById(R.id.gaming_menu_download_hint);
        handler.redDotView = view.findViewById(R.id.gaming_menu_download_red_dot);
        handler.netSwitch = view.findViewById(R.id.gaming_menu_net_switch);
        handler.fpsSwitch = view.findViewById(R.id.gaming_menu_fps_switch);
        handler.ballSwitch = view.findViewById(R.id.gaming_menu_ball_switch);
        handler.highFpsLayout = view.findViewById(R.id.gaming_menu_high_fps_layout);
        handler.cellularLayout = view.findViewById(R.id.gaming_menu_cellular_layout);
        // The switches get their stored states before their listeners are attached below, so the
        // handlers are not yet wired while the initial states are applied.
        handler.downloadButton.setOnClickListener(handler::onDownloadButtonClick);
        handler.fpsSwitch.setChecked(CommonUtils.isHighFps(context));
        handler.ballSwitch.setChecked(CommonUtils.isMobileHideFloatingBall(context));
        handler.netSwitch.listener = handler::onNetSwitchChanged;
        handler.fpsSwitch.listener = handler::onFpsSwitchChanged;
        handler.ballSwitch.listener = handler::onBallSwitchChanged;

        // A notification overlay over the container, sized to its content and pinned to the top
        // end corner.
        container.addView(new NotifyDialogView(context, menu.rtcReporter), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END));
        EventBusProvider.bus.register(menu);
        EventBusProvider.bus.register(USER_INFO);
        // The fetcher is kept on the menu so unbind can unregister the same instance that was
        // registered here.
        menu.trialRemainFetcher = new TrialRemainFetcher(menu.runtime);
        EventBusProvider.bus.register(menu.trialRemainFetcher);
        menu.updateBall(true);
        // The settings load asynchronously and reach the menu through applySettings.
        menu.runtime.createState().loadSetting(menu.runtime, menu::applySettings);

        // the full game on offer ("mini"/"apk_package") as the server's config has it; without one
        // there is nothing to download
        RemoteConfig.INSTANCE.refresh(() -> {
            // getGamePackage returns an empty string when there is no offer, and then nothing
            // below runs.
            String game = RemoteConfig.getGamePackage();
            // The refresh can answer after the screen is gone. If the activity is finishing,
            // nothing is prepared and the handler is not added to the network monitor.
            if (game.isEmpty() || CommonUtils.findActivity(context).isFinishing()) return;
            // With game "abc" the URL is built from "/download/abc.apk" and the file name is
            // "abc.apk".
            handler.downloadInfo = new DownloadInfo(CGService.buildUrl("/download/%s.apk", game), game,
                    game + ".apk", 0);
            // The handler listens for network changes only once there is something to download.
            // unbind removes it either way.
            NetworkMonitor.INSTANCE.addListener(handler);
            handler.downloader.prepare(context, handler.downloadInfo);
            // The flag is set last, so it is true only after downloadInfo exists and prepare has
            // been called.
            handler.initialized = true;
        });
        return menu;
    }

    public static void unbind(@Nullable MobileMenu menu) {
        // A null menu is ignored, so callers can pass a menu that was never bound.
        if (menu == null) return;
        EventBusProvider.bus.unregister(menu);
        EventBusProvider.bus.unregister(USER_INFO);
        EventBusProvider.bus.unregister(menu.trialRemainFetcher);
        MobileMenu.DownloadHandler handler = menu.downloadHandler;
        NetworkMonitor.INSTANCE.removeListener(handler);
        // Any running download is paused, not cancelled.
        handler.downloader.pause();
        // This task exists only if a delayed download start was scheduled.
        if (handler.delayedDownloadTask != null) {
            CGApp.getMainHandler().removeCallbacks(handler.delayedDownloadTask);
        }
        // Removes the pending tick, so the countdown stops after the screen goes.
        handler.countdownTimer.handler.removeCallbacks(handler.countdownTimer.tickTask);
        // The reporter can be null, and then there is no listener to remove.
        if (menu.rtcReporter != null) menu.rtcReporter.removeListener(menu.userPanel);
    }
}
