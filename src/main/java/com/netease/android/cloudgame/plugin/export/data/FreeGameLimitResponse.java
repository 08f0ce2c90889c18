package com.netease.android.cloudgame.plugin.export.data;

import com.netease.android.cloudgame.network.SimpleHttp;

/**
 * A game's data (GET /api/v2/games/{code}) as read when the free time ran out: params.message is
 * the server's text for the player.
 */
public class FreeGameLimitResponse extends SimpleHttp.Response {
    public Params params;

    public static class Params {
        public String message;
    }
}
