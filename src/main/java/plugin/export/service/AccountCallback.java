package plugin.export.service;

/**
 * Told of the account's login, logout and first init after login.
 */
public interface AccountCallback {
    void onAccountLogin(String userId);

    void onAccountLogout();

    void onAccountInit();
}
