package plugin.account.impl.api;

import android.net.Uri;

import com.netease.android.cloudgame.network.SimpleHttp;

/** GET /api/v2/user_single_config with one query parameter per asked config. */
public final class UserSingleConfigRequest extends AccountRequest<SimpleHttp.Response> {
    public final Uri.Builder builder;

    public UserSingleConfigRequest(Uri.Builder builder, String url) {
        super(url);
        this.builder = builder;
    }
}
