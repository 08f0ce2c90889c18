package plugin.account.impl;

import com.netease.android.cloudgame.plugin.export.data.UserInfoResponse;

/**
 * Saves the user id of a user info answer into the config store (run on the background worker).
 */
public final class ConfigSaver implements Runnable {
    public final LocalConfig config;
    public final UserInfoResponse resp;

    public ConfigSaver(LocalConfig config, UserInfoResponse resp) {
        this.config = config;
        this.resp = resp;
    }

    @Override
    public void run() {
        config.put("UID", resp.userId, true);
    }
}
