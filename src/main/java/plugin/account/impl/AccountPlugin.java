/*
 * Registers the account services, follows database, network and push events, and keeps the login
 * state. install creates the local config, ticket store, account service and login-state holder,
 * registers them with the service locator, and attaches the plugin to the database, network and
 * push listeners. uninstall detaches the same listeners. Login and logout update the volatile
 * flags and notify one dedicated login callback plus a synchronized list of account callbacks,
 * which is always iterated through a snapshot copy. A database open or an auth push starts a batch
 * of HTTP requests for live settings, user info, per-user config and push messages. Typed config
 * accessors store every value as a string under the AccountKey name.
 */
package plugin.account.impl;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.android.cloud.push.data.DataTicket;
import com.netease.android.cloud.push.data.ResponseAuth;
import com.netease.android.cloud.push.data.ResponseCancellationByOtherEndpoint;
import com.netease.android.cloud.push.data.ResponseError;
import com.netease.android.cloud.push.data.ResponseMessage;
import com.netease.android.cloud.push.data.ResponsePaymentStatus;
import com.netease.android.cloud.push.data.ResponsePrivateChatSwitch;
import com.netease.android.cloud.push.data.ResponseUserConfigUpdate;
import com.netease.android.cloud.push.data.ResponseUserLevel;
import com.netease.android.cloudgame.application.CGApp;
import com.netease.android.cloudgame.db.AbstractDataBase;
import com.netease.android.cloudgame.db.AccountKey;
import com.netease.android.cloudgame.network.SimpleHttp;
import com.netease.android.cloudgame.plugin.account.R;
import com.netease.android.cloudgame.plugin.export.data.ResponseLiveSetting;
import com.netease.android.cloudgame.plugin.export.data.UserInfoResponse;

import async.Async;
import app.config.LocalStore;
import db.DatabaseListener;
import db.DatabaseManager;
import app.cloud.game.core.log.Logger;
import app.net.CGService;
import app.net.NetworkMonitor;
import app.net.NetworkListener;
import app.common.lang.text.StringUtils2;
import plugin.BasePlugin;
import app.cloud.game.core.plugin.ServiceLocator;
import plugin.account.impl.api.AccountService;
import plugin.account.impl.api.AuthTokenFailure;
import plugin.account.impl.api.AuthTokenRequest;
import plugin.account.impl.api.AuthTokenSuccess;
import plugin.account.impl.api.CaptchaFailure;
import plugin.account.impl.api.CaptchaRequest;
import plugin.account.impl.api.CaptchaSuccess;
import plugin.account.impl.api.LiveSettingFailure;
import plugin.account.impl.api.LiveSettingRequest;
import plugin.account.impl.api.LiveSettingSuccess;
import plugin.account.impl.api.PushMsgsCallback;
import plugin.account.impl.api.PushMsgsFailure;
import plugin.account.impl.api.PushMsgsRequest;
import plugin.account.impl.api.UserConfigCallback;
import plugin.account.impl.api.UserConfigErrorHandler;
import plugin.account.impl.api.UserInfoFailure;
import plugin.account.impl.api.UserInfoRequest;
import plugin.account.impl.api.UserInfoSuccess;
import plugin.account.impl.api.UserSingleConfigRequest;
import app.push.session.LoginSessionStore;
import plugin.export.service.AccountCallback;
import plugin.export.service.AccountPluginApi;
import plugin.export.service.LoginState;
import plugin.export.service.PushListener;
import plugin.export.service.PushRegistration;
import plugin.export.service.PushService;
import queue.TicketDispatcher;
import app.plugin.util2.CommonUtils;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * 账号相关接口
 */
public final class AccountPlugin extends BasePlugin implements AccountPluginApi, NetworkListener, PushListener, DatabaseListener {
    /**
     * String key-value store for UID, PUSH_NOTIFY_UNREAD and AccountKey names. It is null until
     * install runs, so every reader here checks for null and falls back to a no-op or a default.
     */
    public LocalConfig config;
    public TicketStore tokenStore;
    public AccountService accountApi;
    public LoginStateHolder loginStateHolder;
    public final String tag = "PluginAccount";
    /**
     * Set only by addAccountCallback with isLoginCallback true, so a later registration replaces
     * the earlier one. doLogin notifies it on every call with a non-empty uid, even when already
     * logged in.
     */
    public AccountCallback loginCallback;
    /**
     * Guarded by its own monitor. Dispatch loops iterate a copy from snapshotCallbacks, so a
     * callback can add or remove itself during notification.
     */
    public final LinkedList<AccountCallback> accountCallbacks = new LinkedList<>();
    /**
     * Created lazily by UserInfoCallback and posted on the main handler. Each user info success
     * and each doLogout removes any pending post of it.
     */
    public Runnable refreshTask;
    /**
     * Set by doLogin and cleared by doLogout. It keeps the callback list from getting
     * onAccountLogin twice, and it gates both the network-change check and the replay to late
     * registrants.
     */
    public volatile boolean loggedIn;
    /**
     * Latched true by initAccount once a uid is stored, so onAccountInit fires once until doLogout
     * resets it.
     */
    public volatile boolean accountReady;
    /**
     * The keys requested from the single-config endpoint in fetchRemoteConfigs, each sent as a
     * query parameter equal to true.
     */
    public final Set<AccountKey> blackPhoneKeys = SetsKt.setOf(new AccountKey[]{
            AccountKey.room_chat_black_phone,
            AccountKey.room_private_chat_black_phone,
            AccountKey.room_black_phone,
            AccountKey.group_chat_black_phone});

    /**
     * Builds all four collaborators before registering any of them. The same holder is registered
     * under both LoginState and LoginStateHolder, so both lookups return one shared instance.
     */
    @Override
    public void install() {
        this.config = new LocalConfig();
        this.tokenStore = new TicketStore();
        this.accountApi = new AccountService();
        this.loginStateHolder = new LoginStateHolder();
        registerService(AccountPluginApi.class, this);
        registerService(AccountService.class, this.accountApi);
        registerService(LocalConfig.class, this.config);
        registerService(TicketStore.class, this.tokenStore);
        registerService(PushRegistration.class, new PushRegistrar());
        registerService(LoginState.class, this.loginStateHolder);
        registerService(LoginStateHolder.class, this.loginStateHolder);
        // Listeners are attached only after every service is registered, because the push and
        // database handlers look up services through the service locator.
        DatabaseManager.INSTANCE.addListener(this.config);
        DatabaseManager.INSTANCE.addListener(this.tokenStore);
        DatabaseManager.INSTANCE.addListener(this);
        NetworkMonitor.INSTANCE.addListener(this);
        ServiceLocator.requireService("push", PushService.class).addListener(this);
    }

    /**
     * Removes the five listeners that install added, then drops the registered services.
     */
    @Override
    public void uninstall() {
        DatabaseManager.INSTANCE.removeListener(this.config);
        DatabaseManager.INSTANCE.removeListener(this.tokenStore);
        DatabaseManager.INSTANCE.removeListener(this);
        NetworkMonitor.INSTANCE.removeListener(this);
        ServiceLocator.requireService("push", PushService.class).removeListener(this);

        cleanService();
    }

    /**
     * Dispatches on the runtime type of the message. A null message is only logged, and types not
     * listed here are ignored.
     */
    @Override
    public void onPushMessage(Object msg, String cmd) {
        StringUtils2.logMessage("push msg ", cmd, this.tag);
        if (msg == null) {
            return;
        }
        // An auth response always refreshes remote config first. It then routes ticket, or
        // ticketTips if ticket is null; when both are null, only the refresh happens.
        if (msg instanceof ResponseAuth) {
            Logger.info(this.tag, "receive ResponseAuth");
            this.fetchRemoteConfigs();
            ResponseAuth resp = (ResponseAuth) msg;
            if (resp.ticket != null) {
                this.handleTicket(resp.ticket);
                return;
            }
            if (resp.ticketTips == null) return;
            this.handleTicket(resp.ticketTips);
            return;
        }
        if (msg instanceof ResponseError) {
            Logger.info(this.tag, "receive ResponseError");
            // Code 1006 logs the user out and shows the invalid-token toast. Code 10002 only
            // refetches remote config, and any other code is ignored after logging.
            switch (((ResponseError) msg).code) {
                case 1006: {
                    this.doLogout();
                    CommonUtils.showToastResId(R.string.common_login_token_invalid);
                    return;
                }
                case 10002: {
                    this.fetchRemoteConfigs();
                    return;
                }
            }
            return;
        }
        if (msg instanceof ResponseMessage) {
            Logger.info(this.tag, "receive ResponseMessage, unread: " + ((ResponseMessage) msg).unreadCount);
            // Negative counts are dropped, but zero is stored, so an unread badge can be reset to
            // "0".
            if (((ResponseMessage) msg).unreadCount < 0) return;
            ServiceLocator.requireService("account", LocalConfig.class).put("PUSH_NOTIFY_UNREAD",
                    String.valueOf(((ResponseMessage) msg).unreadCount), false);
            return;
        }
        if (msg instanceof ResponsePrivateChatSwitch) {
            Logger.info(this.tag, "private chat switch is_on: " + ((ResponsePrivateChatSwitch) msg).isOn());
            // Stored as "true" or "false" through setBoolConfig of the registered account API.
            ServiceLocator.getService(AccountPluginApi.class)
                    .setBoolConfig(AccountKey.PRIVATE_CHAT_SWITCH_OPEN, ((ResponsePrivateChatSwitch) msg).isOn());
            return;
        }
        if (msg instanceof ResponseUserConfigUpdate) {
            // Only changed keys that exactly match an AccountKey constant name are saved, as
            // String.valueOf of their value. For example, changes {PRIVATE_CHAT_SWITCH_OPEN:
            // false, foo: 1} store "false" and skip foo.
            AccountKey[] accountKeyArray = AccountKey.values();
            List<String> list = new ArrayList<>(accountKeyArray.length);
            for (AccountKey accountKey : accountKeyArray) {
                list.add(accountKey.name());
            }
            ResponseUserConfigUpdate resp = (ResponseUserConfigUpdate) msg;
            Iterable<String> changedKeys = resp.getChangedConfig().keySet();
            nextKey:
            for (String key : changedKeys) {
                if (list.contains(key)) {
                    AccountPluginApi accountPluginApi = ServiceLocator.getService(AccountPluginApi.class);
                    for (AccountKey accountKey : accountKeyArray) {
                        if (accountKey.name().equals(key)) {
                            accountPluginApi.setConfig(accountKey, String.valueOf(resp.getChangedConfig().get(key)));
                            continue nextKey;
                        }
                    }
                    throw new NoSuchElementException("Array contains no element matching the predicate.");
                }
            }
            return;
        }
        if (msg instanceof ResponseUserLevel) {
            Logger.info(this.tag, "new level " + ((ResponseUserLevel) msg).getUserLevel());
            // A level of zero or below never overwrites the stored level.
            if (((ResponseUserLevel) msg).getUserLevel() <= 0) return;
            ServiceLocator.getService(AccountPluginApi.class)
                    .setIntConfig(AccountKey.MY_USER_LEVEL, ((ResponseUserLevel) msg).getUserLevel());
            return;
        }
        // Takes the same logout-and-toast path as error code 1006.
        if (msg instanceof ResponseCancellationByOtherEndpoint) {
            this.doLogout();
            CommonUtils.showToastResId(R.string.common_login_token_invalid);
            return;
        }
        // Only a status equal to "paid" triggers a callback-less user info fetch, which also
        // reschedules the refresh task.
        if (!(msg instanceof ResponsePaymentStatus)) return;
        if (!"paid".equals(((ResponsePaymentStatus) msg).status)) return;
        this.getUserInfo(null, null);
    }

    @Override
    public boolean isDebug() {
        // Defaults to false when DEBUG is unset or the config is not installed yet.
        return ServiceLocator.getService(AccountPluginApi.class).getBoolConfig(AccountKey.DEBUG, false);
    }

    @Override
    public void onNetworkChanged() {
        // The push service is asked to recheck login status only while logged in.
        if (!this.loggedIn) return;
        Logger.info(this.tag, "onNetworkChanged, need check login status");
        ServiceLocator.requireService("push", PushService.class).checkLoginStatus();
    }

    public final void handleTicket(DataTicket dataTicket) {
        Logger.info(this.tag, "handleQueueSuccess, " + dataTicket.jsonString);
        // Passes the ticket to TicketDispatcher with the application context; its JSON form is
        // logged first.
        TicketDispatcher.dispatch(CGApp.getContext(), dataTicket);
    }

    @Override
    public String getUserId() {
        // Returns null before install, and again after doLogout clears UID.
        LocalConfig localConfig = this.config;
        return localConfig == null ? null : localConfig.get("UID");
    }

    @Override
    public boolean isLogin() {
        // Reads the stored UID rather than the loggedIn flag, so a null or "" uid counts as logged
        // out.
        return !TextUtils.isEmpty(this.getUserId());
    }

    @Override
    public void doLogin() {
        // The uid comes from the session store. An empty uid returns before any callback or flag
        // change.
        final String userId = LoginSessionStore.getInstance().getUid();
        Logger.info(this.tag, "doLogin " + userId);
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        LoginSessionStore.getInstance().initXLog();
        AccountCallback callback = this.loginCallback;
        if (callback != null) {
            callback.onAccountLogin(userId);
        }
        // The login callback above runs on every call, but the list is notified only on the
        // transition from logged out to logged in.
        if (this.loggedIn) return;
        Logger.info(this.tag, "account login");
        this.loggedIn = true;
        Iterator<AccountCallback> iterator = this.snapshotCallbacks().iterator();
        while (iterator.hasNext()) {
            AccountCallback accountCallback = iterator.next();
            accountCallback.onAccountLogin(userId);
        }
    }

    /**
     * Runs fully even when not logged in. Callbacks are notified before UID is cleared, so
     * getUserId still returns the old uid inside onAccountLogout.
     */
    @Override
    public void doLogout() {
        Logger.info(this.tag, "doLogout");
        AccountCallback callback = this.loginCallback;
        if (callback != null) {
            callback.onAccountLogout();
        }
        Logger.info(this.tag, "account logout");
        LoginStateHolder holder = this.loginStateHolder;
        if (holder != null) {
            holder.state.liveData.setValue(null);
        }
        Iterator<AccountCallback> iterator = this.snapshotCallbacks().iterator();
        while (iterator.hasNext()) {
            AccountCallback accountCallback = iterator.next();
            accountCallback.onAccountLogout();
        }
        this.loggedIn = false;
        this.accountReady = false;
        // The saved user id and the session go too, so isLogin() is false and no request carries
        // the old token after logout.
        if (this.config != null) {
            this.config.put("UID", null, false);
        }
        // Saving an empty bundle replaces the stored session, and initXLog runs again after the
        // session is replaced.
        LoginSessionStore.getInstance().saveSession(new Bundle());
        LoginSessionStore.getInstance().initXLog();
        // Cancels a pending refresh so it cannot fire after logout.
        Runnable runnable = this.refreshTask;
        if (runnable != null) {
            CGApp.getMainHandler().removeCallbacks(runnable);
        }
    }

    /**
     * Copies under the list's lock, so callers can iterate without holding it.
     */
    public final List<AccountCallback> snapshotCallbacks() {
        synchronized (this.accountCallbacks) {
            return new ArrayList<>(this.accountCallbacks);
        }
    }

    @Override
    public void addAccountCallback(final AccountCallback accountCallback, boolean isLoginCallback) {
        // The login callback is kept apart and never added to the list.
        if (isLoginCallback) {
            this.loginCallback = accountCallback;
            return;
        }
        synchronized (this.accountCallbacks) {
            // Duplicates are ignored, but the replay below is posted whether or not the callback
            // was already present.
            if (!this.accountCallbacks.contains(accountCallback)) {
                this.accountCallbacks.add(accountCallback);
            }
            if (this.loggedIn) {
                // A callback added while logged in gets onAccountLogin later on the main thread,
                // with the uid read when the post runs.
                CGApp.getMainHandler().post(new Runnable() {

                    @Override
                    public final void run() {
                        Logger.info(AccountPlugin.this.tag, "supply accountLogin for " + accountCallback);
                        String userId = LoginSessionStore.getInstance().getUid();
                        accountCallback.onAccountLogin(userId);
                    }
                });
            }
        }
    }

    @Override
    public void removeAccountCallback(AccountCallback accountCallback) {
        synchronized (this.accountCallbacks) {
            // Removing an absent callback does nothing, and loginCallback is never affected.
            this.accountCallbacks.remove(accountCallback);
        }
    }

    @Override
    public void getUserInfo(SimpleHttp.SuccessCallback<UserInfoResponse> callback, SimpleHttp.FailureCallback errorCallback) {
        // Both callbacks may be null. A success goes through UserInfoCallback before it reaches
        // the caller, and a failure goes to UserInfoFailure together with errorCallback.
        AccountService accountService = ServiceLocator.requireService("account", AccountService.class);
        UserInfoCallback userInfoCallback = new UserInfoCallback(this, errorCallback, callback);
        SimpleHttp.Request request = new UserInfoRequest(CGService.buildUrl("/api/v2/users/@me"));
        request.successCallback = new UserInfoSuccess<>(userInfoCallback);
        request.failureCallback = new UserInfoFailure(accountService, errorCallback);
        SimpleHttp.Client.send(request);
    }

    @Override
    public void getVerifyCode(String phone, String type, final SimpleHttp.SuccessCallback<String> callback) {
        // Does nothing before install.
        AccountService accountService = this.accountApi;
        if (accountService == null) {
            return;
        }
        Logger.info(accountService.tag, "getVerifyCode " + phone);
        // phone must be non-null. An empty phone sends no request, and the callback is never
        // invoked.
        if (phone.length() > 0) {
            SimpleHttp.Request request = new CaptchaRequest(CGService.buildUrl("/api/v2/micro_user_account/bind_captcha"));
            request.params.put("phone", phone);
            request.responseCallback = new CaptchaSuccess(accountService, callback);
            request.failureCallback = new CaptchaFailure(accountService);
            SimpleHttp.Client.send(request);
        }
    }

    @Override
    public void getAuthToken(Async.Callback<String> callback) {
        // The caller's callback is reached either through TokenCallback with the token or through
        // TokenErrorCallback with an empty string.
        AccountService accountService = ServiceLocator.requireService("account", AccountService.class);
        TokenCallback tokenCallback = new TokenCallback(callback);
        TokenErrorCallback tokenErrorCallback = new TokenErrorCallback(callback);
        SimpleHttp.Request request = new AuthTokenRequest(CGService.buildUrl("/api/v2/auth-token"));
        request.responseCallback = new AuthTokenSuccess(accountService, tokenCallback, tokenErrorCallback);
        request.failureCallback = new AuthTokenFailure(tokenErrorCallback);
        SimpleHttp.Client.send(request);
    }

    public final void initAccount() {
        // Idempotent once ready. While no uid is stored, the flag stays false and a later call
        // retries.
        if (this.accountReady) {
            return;
        }
        this.accountReady = this.isLogin();
        Logger.info(this.tag, "account initialized, " + this.accountReady);
        if (!this.accountReady) return;
        // onAccountInit goes only to the list, not to loginCallback.
        Iterator<AccountCallback> iterator = this.snapshotCallbacks().iterator();
        while (iterator.hasNext()) {
            AccountCallback accountCallback = iterator.next();
            accountCallback.onAccountInit();
        }
    }

    @Override
    public void onDatabaseClose(AbstractDataBase database) {
    }

    @Override
    public void onDatabaseOpen(AbstractDataBase database) {
        Logger.info(this.tag, "onDataBaseOpen cache");
        if (!"cache".equals("cache")) return;
        // Readiness is set before the remote fetch starts.
        this.initAccount();
        this.fetchRemoteConfigs();
    }

    @Override
    public void onPushDisconnected() {
    }

    @Override
    public void onTablesChanged(AbstractDataBase database, Set<String> changedTables) {
    }

    @Override
    public void setConfig(AccountKey key, String value) {
        LocalConfig localConfig = this.config;
        if (localConfig == null) return;
        // Stored under the enum constant's name; the call is silently dropped before install.
        localConfig.put(key.name(), value, false);
    }

    @Override
    public String getConfig(AccountKey key) {
        LocalConfig localConfig = this.config;
        if (localConfig == null) {
            return null;
        }
        return localConfig.get(key.name());
    }

    @Override
    public void setBoolConfig(AccountKey key, boolean value) {
        this.setConfig(key, String.valueOf(value));
    }

    @Override
    public boolean getBoolConfig(AccountKey key, boolean defaultValue) {
        // Boolean.parseBoolean never throws: any string other than "true" (case-insensitive) gives
        // false. For example, "yes" returns false, and the default applies only when the key is
        // unset.
        String userConfig = this.getConfig(key);
        if (userConfig != null) {
            try {
                defaultValue = Boolean.parseBoolean(userConfig);
            }
            catch (Exception exception) {
                Logger.exception(this.tag, exception);
            }
        }
        return defaultValue;
    }

    @Override
    public void setIntConfig(AccountKey key, int value) {
        this.setConfig(key, String.valueOf(value));
    }

    @Override
    public int getIntConfig(AccountKey key, int defaultValue) {
        // A parse failure is logged and the default returned. For example, "12" gives 12, while
        // "abc" or "" gives defaultValue.
        String userConfig = this.getConfig(key);
        if (userConfig != null) {
            try {
                defaultValue = Integer.parseInt(userConfig);
            }
            catch (Exception exception) {
                Logger.exception(this.tag, exception);
            }
        }
        return defaultValue;
    }

    @Override
    public void onPushConnected() {
    }

    /**
     * 拉取直播设置、用户信息、用户配置、推送消息及远端配置
     */
    public final void fetchRemoteConfigs() {
        // Fires up to four HTTP requests one after another without waiting for any of them, then
        // asks LocalStore to fetch remote values.
        AccountService liveSettingService = ServiceLocator.requireService("account", AccountService.class);
        SimpleHttp.SuccessCallback<ResponseLiveSetting> liveSettingCallback = new SimpleHttp.SuccessCallback<ResponseLiveSetting>() {
            @Override
            public void onSuccess(ResponseLiveSetting setting) {
                Logger.info(AccountPlugin.this.tag, "get live setting success," + setting.getYunxinAppKey());
                // An empty app key is ignored, so a previously stored key is kept.
                if (!TextUtils.isEmpty(setting.getYunxinAppKey())) {
                    LocalConfig localConfig = AccountPlugin.this.config;
                    if (localConfig != null) {
                        localConfig.put("YUNXIN_APP_KEY", setting.getYunxinAppKey(), false);
                    }
                }
            }
        };
        SimpleHttp.Request liveSettingRequest = new LiveSettingRequest(CGService.buildUrl("/api/v2/live-room/@current/setting"));
        liveSettingRequest.successCallback = new LiveSettingSuccess<>(liveSettingCallback);
        liveSettingRequest.failureCallback = new LiveSettingFailure(liveSettingService);
        SimpleHttp.Client.send(liveSettingRequest);
        this.getUserInfo(null, null);

        // A mutable copy of the fixed key set; UserConfigListener receives the same set that is
        // sent.
        HashSet<AccountKey> keys = new HashSet<>(this.blackPhoneKeys);
        Logger.info(this.tag, "get user config: " + CollectionsKt.joinToString(keys, ", ", "", "", -1, "...", null));
        AccountService accountService = this.accountApi;
        if (accountService != null) {
            UserConfigListener userConfigListener = new UserConfigListener(this, keys);
            Uri.Builder builder = Uri.parse(CGService.buildUrl("/api/v2/user_single_config")).buildUpon();
            if (!keys.isEmpty()) {
                for (AccountKey key : keys) {
                    // Each key becomes name=true, for example
                    // ...user_single_config?room_black_phone=true&..., in HashSet iteration order.
                    builder.appendQueryParameter(key.name(), String.valueOf(true));
                }
                SimpleHttp.Request configRequest = new UserSingleConfigRequest(builder, builder.toString());
                configRequest.responseCallback = new UserConfigCallback(accountService, userConfigListener);
                configRequest.failureCallback = new UserConfigErrorHandler(accountService);
                SimpleHttp.Client.send(configRequest);
            }
        }

        AccountService pushMsgsService = ServiceLocator.requireService("account", AccountService.class);
        SimpleHttp.Request pushMsgsRequest = new PushMsgsRequest(
                CGService.buildUrl("/api/v2/push_msgs?count=%d&before_id=%s&after_id=%s", 1, "", ""));
        pushMsgsRequest.successCallback = new PushMsgsCallback<>(pushMsgsService, null);
        pushMsgsRequest.failureCallback = PushMsgsFailure.INSTANCE;
        SimpleHttp.Client.send(pushMsgsRequest);

        // Fetches the expire_seconds value of red_packet and the whole realname and hardware
        // groups.
        LocalStore.INSTANCE.fetchValue("red_packet", "expire_seconds", null);
        LocalStore.INSTANCE.fetchGroup("realname");
        LocalStore.INSTANCE.fetchGroup("hardware");
    }

}
