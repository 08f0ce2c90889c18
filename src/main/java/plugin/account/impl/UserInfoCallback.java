/*
 * Handles a successful user info response. If the session store is no longer logged in, it reports
 * failure -1 with the invalid-token message instead. Otherwise it cancels and reschedules the
 * plugin's shared refresh task, runs ConfigSaver on the async worker with UserInfoFallback, and
 * finally forwards the response to the optional success callback.
 */
package plugin.account.impl;

import com.netease.android.cloudgame.application.CGApp;
import com.netease.android.cloudgame.network.SimpleHttp;
import com.netease.android.cloudgame.plugin.account.R;
import com.netease.android.cloudgame.plugin.export.data.UserInfoResponse;

import async.Async;
import app.cloud.game.core.log.Logger;
import app.plugin.util2.CommonUtils;
import app.push.session.LoginSessionStore;
import kotlin.ranges.RangesKt;

/**
 * 获取用户信息成功后的回调
 */
public final class UserInfoCallback implements SimpleHttp.SuccessCallback<UserInfoResponse> {
    /**
     * May be null; it is used only when the session has been lost.
     */
    public final SimpleHttp.FailureCallback errorCallback;
    /**
     * account plugin
     */
    public final AccountPlugin plugin;
    /**
     * May be null; it is called last, after the refresh scheduling and the saver hand-off.
     */
    public final SimpleHttp.SuccessCallback<UserInfoResponse> successCallback;

    @Override
    public void onSuccess(UserInfoResponse resp) {
        LoginSessionStore sessionStore = LoginSessionStore.getInstance();
        // With the session lost, nothing is scheduled or saved and the success callback is
        // skipped.
        if (!sessionStore.isLoggedIn()) {
            Logger.error(this.plugin.tag, "lost token, " + resp.userId);
            SimpleHttp.FailureCallback failureCallback = this.errorCallback;
            if (failureCallback == null) return;
            failureCallback.onFailure(-1, CommonUtils.getStringRes(R.string.common_login_token_invalid));
            return;
        }
        // Cancelling before reposting keeps at most one refresh pending. When both times are zero
        // or less, no refresh remains scheduled.
        Runnable runnable = this.plugin.refreshTask;
        if (runnable != null) {
            CGApp.getMainHandler().removeCallbacks(runnable);
        }
        // 按会员/免费时长中较早到期的一项（最多3600秒）定时执行刷新任务
        if (resp.getMobileVipTime() > 0L || resp.getMobileFreeTime() > 0L) {
            if (this.plugin.refreshTask == null) {
                this.plugin.refreshTask = new RefreshTask(this.plugin);
            }
            // For example, vip 7200 and free 1800 gives 1800, so 1,800,000 ms. Vip 0 and free 5000
            // gives 5000, capped to 3600, so 3,600,000 ms.
            long remainTime = resp.getMobileVipTime();
            if (resp.getMobileFreeTime() > 0L && (remainTime <= 0L || resp.getMobileFreeTime() < remainTime)) {
                remainTime = resp.getMobileFreeTime();
            }
            CGApp.getMainHandler().postDelayed(this.plugin.refreshTask, RangesKt.coerceAtMost(remainTime, 3600L) * 1000);
        }
        UserInfoResponse.YunXinAccount yunXinIMAccount = resp.yunXinIMAccount;
        Logger.info(this.plugin.tag, "account initialized " + this.plugin.isLogin() + ", getUserInfo success, "
                + resp.userId + ", " + resp.nickname + ", " + (yunXinIMAccount == null ? null : yunXinIMAccount.accountId));
        // Before install the config is null and the saver is skipped, but the success callback
        // still runs.
        LocalConfig localConfig = this.plugin.config;
        if (localConfig != null) {
            UserInfoFallback fallback = new UserInfoFallback(this, resp);
            Async.Worker.execute(new ConfigSaver(localConfig, resp), fallback);
        }
        SimpleHttp.SuccessCallback<UserInfoResponse> callback = this.successCallback;
        if (callback == null) return;
        callback.onSuccess(resp);
    }

    public UserInfoCallback(AccountPlugin plugin, SimpleHttp.FailureCallback errorCallback, SimpleHttp.SuccessCallback<UserInfoResponse> successCallback) {
        this.plugin = plugin;
        this.errorCallback = errorCallback;
        this.successCallback = successCallback;
    }
}
