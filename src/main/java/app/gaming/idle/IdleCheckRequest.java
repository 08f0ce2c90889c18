/*
 * Idle-check HTTP request to the given url, typed so its success callback receives an
 * IdleCheckResponse.
 */
package app.gaming.idle;

import com.netease.android.cloudgame.network.SimpleHttp;

import app.push.session.data.IdleCheckResponse;

public final class IdleCheckRequest extends SimpleHttp.Request<IdleCheckResponse> {
    public IdleCheckRequest(String type, String url) {
        super(url);
    }
}
