package app.gaming.menu.request;

import app.cloud.game.core.log.Logger;
import app.cloud.game.core.plugin.ServiceLocator;
import app.event.EventSubscribe;
import plugin.export.service.AccountPluginApi;

/**
 * Answers the menu's UserInfoRequest on the bus through the account plugin (GET /api/v2/users/@me).
 */
public final class UserInfoFetcher {
    @EventSubscribe("on_user_info_request")
    public void on(UserInfoRequest request) {
        ServiceLocator.getService(AccountPluginApi.class).getUserInfo(request.callback::onResult,
                (code, msg) -> Logger.warn("UserInfoFetcher", "user info failed", code, msg));
    }
}
