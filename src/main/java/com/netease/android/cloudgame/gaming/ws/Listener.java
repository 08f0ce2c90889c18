package com.netease.android.cloudgame.gaming.ws;

import com.netease.android.cloudgame.gaming.ws.data.ResultData;

/**
 * Gets the result of a request made to the running game (such as a quality switch).
 */
public interface Listener {
    void onResult(ResultData result);
}
