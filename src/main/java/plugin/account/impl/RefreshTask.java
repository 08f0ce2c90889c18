package plugin.account.impl;

/**
 * Fetches the user info again when the play time that was about to end is due.
 */
public final class RefreshTask implements Runnable {
    public final AccountPlugin plugin;

    public RefreshTask(AccountPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        plugin.getUserInfo(null, null);
    }
}
