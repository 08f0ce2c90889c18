package com.netease.android.cloudgame.gaming.idle;

import androidx.annotation.Nullable;

import com.netease.android.cloudgame.network.SimpleHttp;

import app.cloud.game.core.log.Logger;
import app.gaming.idle.IdleCheckCallback;
import app.gaming.idle.IdleCheckErrorCallback;
import app.gaming.idle.IdleCheckRequest;
import app.net.CGService;

/**
 * Watches the player's input during a game: check() asks the server whether the time since the
 * last input counts as idle; an idle answer sets detected and runs onIdle.
 */
public class UserIdleHandler {
    public volatile boolean detected = false;
    public volatile long lastInputTime = System.currentTimeMillis();
    @Nullable
    public final Runnable idleListener;

    public UserIdleHandler(@Nullable Runnable idleListener) {
        this.idleListener = idleListener;
    }

    public void onInput() {
        lastInputTime = System.currentTimeMillis();
        detected = false;
    }

    public void check(String gameCode) {
        IdleCheckRequest request = new IdleCheckRequest("input", CGService.buildUrl("/api/v2/gaming/idle-check"));
        request.params.put("game_code", gameCode);
        request.params.put("idle_seconds", (System.currentTimeMillis() - lastInputTime) / 1000);
        request.successCallback = new IdleCheckCallback<>(this);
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
