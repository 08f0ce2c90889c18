/*
 * Stateless failure callback, shared as INSTANCE, that only logs the HTTP failure code and message
 * at info level with a getHtml prefix.
 */
package ali.acg.runtime;

import com.netease.android.cloudgame.network.SimpleHttp;

import app.cloud.game.core.log.Logger;

public final class HtmlFailureCallback implements SimpleHttp.FailureCallback {

    @Override
    public final void onFailure(int code, String message) {
        Logger.info("AliCG-ACGRuntime", "getHtml failure, " + code + ", " + message);
    }

    public static final HtmlFailureCallback INSTANCE = new HtmlFailureCallback();
}
