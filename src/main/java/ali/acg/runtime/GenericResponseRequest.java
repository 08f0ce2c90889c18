/*
 * SimpleHttp request to the given URL whose body is handled as a plain SimpleHttp.Response.
 */
package ali.acg.runtime;

import com.netease.android.cloudgame.network.SimpleHttp;

public final class GenericResponseRequest extends SimpleHttp.Request<SimpleHttp.Response> {

    public GenericResponseRequest(String playId, String url) {
       super(url);
    }
}
