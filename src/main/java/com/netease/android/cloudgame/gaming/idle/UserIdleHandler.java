package com.netease.android.cloudgame.gaming.idle;

import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.netease.android.cloudgame.network.SimpleHttp;

import app.cloud.game.core.log.Logger;
import app.gaming.config.RuntimeConfigImpl;
import app.gaming.idle.IdleCheckCallback;
import app.gaming.idle.IdleCheckErrorCallback;
import app.gaming.idle.IdleCheckRequest;
import app.net.CGService;

/**
 * Watches the player's input during a game: check() asks the server whether the time since the
 * last input on the play view (kept by the game's runtime config) counts as idle; an idle answer
 * sets detected and runs onIdle.
 */
public class UserIdleHandler {
    public volatile boolean detected = false;
    public final RuntimeConfigImpl input;
    @Nullable
    public final Runnable idleListener;

    public UserIdleHandler(RuntimeConfigImpl input, @Nullable Runnable idleListener) {
        this.input = input;
        this.idleListener = idleListener;
    }

    public void check(String gameCode) {
        IdleCheckRequest request = new IdleCheckRequest("input", CGService.buildUrl("/api/v2/gaming/idle-check"));
        request.params.put("game_code", gameCode);
        request.params.put("idle_seconds", (SystemClock.uptimeMillis() - input.lastInputTime) / 1000);
        request.successCallback = new IdleCheckCallback(this);
        request.failureCallback = IdleCheckErrorCallback.INSTANCE;
        SimpleHttp.client.enqueue(request);
    }

    public void onIdle() {
        Logger.info("UserIdleHandler", "player idle");
        if (idleListener != null) {
            idleListener.run();
        }
    }
}
