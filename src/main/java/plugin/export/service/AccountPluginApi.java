package plugin.export.service;

import com.netease.android.cloudgame.db.AccountKey;
import com.netease.android.cloudgame.network.SimpleHttp;
import com.netease.android.cloudgame.plugin.export.data.UserInfoResponse;

import async.Async;

/**
 * The account plugin as other parts see it: login state, account callbacks, user info, verify
 * code, auth token and the user's config store.
 */
public interface AccountPluginApi {
    String getUserId();

    boolean isLogin();

    void doLogin();

    void doLogout();

    void addAccountCallback(AccountCallback accountCallback, boolean isLoginCallback);

    void removeAccountCallback(AccountCallback accountCallback);

    void getUserInfo(SimpleHttp.SuccessCallback<UserInfoResponse> callback, SimpleHttp.FailureCallback errorCallback);

    void getVerifyCode(String phone, String type, SimpleHttp.SuccessCallback<String> callback);

    void getAuthToken(Async.Callback<String> callback);

    void setConfig(AccountKey key, String value);

    String getConfig(AccountKey key);

    void setBoolConfig(AccountKey key, boolean value);

    boolean getBoolConfig(AccountKey key, boolean defaultValue);

    void setIntConfig(AccountKey key, int value);

    int getIntConfig(AccountKey key, int defaultValue);
}
