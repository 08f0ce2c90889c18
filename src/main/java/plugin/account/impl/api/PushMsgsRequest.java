package plugin.account.impl.api;

import com.google.gson.JsonElement;

/** GET /api/v2/push_msgs: the latest push messages of the user. */
public final class PushMsgsRequest extends AccountRequest<JsonElement> {
    public PushMsgsRequest(String url) {
        super(url);
    }
}
