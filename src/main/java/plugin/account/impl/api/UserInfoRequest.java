/*
 * The answer is parsed into UserInfoResponse, and the class adds nothing else to AccountRequest.
 */
package plugin.account.impl.api;

import com.netease.android.cloudgame.plugin.export.data.UserInfoResponse;

/** GET /api/v2/users/@me. */
public final class UserInfoRequest extends AccountRequest<UserInfoResponse> {
    public UserInfoRequest(String url) {
        super(url);
    }
}
