/*
 * Registered on the event bus, it answers posts named "on_trial_remain_request" that carry a
 * TrialRemainRequest. It builds an authorized GET from the runtime's current game code and queues
 * it on the shared HTTP client.
 */
package app.gaming.menu.request;

import com.netease.android.cloudgame.gaming.core.RuntimeRequest;
import com.netease.android.cloudgame.network.SimpleHttp;
import com.netease.android.cloudgame.plugin.export.data.TrialGameRemainResp;

import app.cloud.game.core.log.Logger;
import app.event.EventSubscribe;
import app.gaming.runtime.GamingRuntime;
import app.net.CGService;
import app.push.session.LoginSessionStore;

/**
 * Answers the menu's TrialRemainRequest on the bus with the trial time left of the runtime's game
 * for the session's user (GET /api/v2/users/@me/games-trial/GAME_CODE).
 */
public final class TrialRemainFetcher {
    private final GamingRuntime runtime;

    public TrialRemainFetcher(GamingRuntime runtime) {
        this.runtime = runtime;
    }

    @EventSubscribe("on_trial_remain_request")
    public void on(TrialRemainRequest request) {
        // With no current game, no request is made and the asker's callback never runs.
        RuntimeRequest game = runtime.getCurrentRequest();
        if (game == null) return;
        SimpleHttp.Request<TrialGameRemainResp> http = new SimpleHttp.Request<TrialGameRemainResp>(
                CGService.buildUrl("/api/v2/users/@me/games-trial/%s", game.gameCode)) {
        };
        http.headers.putAll(LoginSessionStore.getInstance().getAuthHeaders());
        http.successCallback = request.callback::onResult;
        // Failures are only logged; the request's callback is not called for them.
        http.failureCallback = (code, msg) -> Logger.warn("TrialRemainFetcher", "trial remain failed", code, msg);
        SimpleHttp.client.enqueue(http);
    }
}
