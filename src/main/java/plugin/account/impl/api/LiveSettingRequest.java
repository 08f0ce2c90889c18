/*
 * The answer is parsed into ResponseLiveSetting, and beyond that the class adds nothing to
 * AccountRequest.
 */
package plugin.account.impl.api;

import com.netease.android.cloudgame.plugin.export.data.ResponseLiveSetting;

/** GET /api/v2/live-room/@current/setting. */
public final class LiveSettingRequest extends AccountRequest<ResponseLiveSetting> {
    public LiveSettingRequest(String url) {
        super(url);
    }
}
