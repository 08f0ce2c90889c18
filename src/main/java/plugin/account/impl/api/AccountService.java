package plugin.account.impl.api;

/**
 * The account part's server API; its tag names the account requests in the log.
 */
public final class AccountService {
    public final String tag = "AccountService";
}
