/*
 * SimpleHttp request for the given URL whose success callback receives a FreeGameLimitResponse,
 * the type FreeGameLimitCallback accepts.
 */
package ali.acg.runtime;

import com.netease.android.cloudgame.network.SimpleHttp;
import com.netease.android.cloudgame.plugin.export.data.FreeGameLimitResponse;

/**
 * @description: 获取免费游戏时长限制原因
 */
public final class FreeGameLimitRequest extends SimpleHttp.Request<FreeGameLimitResponse> {

    public FreeGameLimitRequest(String gameCode, String url) {
        super(url);
    }
}
