package ncg.api;

import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * A custom message between the game and the app: {"ncg_type": type, "data": Base64 of UTF-8 text}.
 */
public class NcgMessage {
    public final int type;
    public String data;

    public NcgMessage(int type) {
        this.type = type;
    }

    /** Reads data from the message, decoding its Base64; data stays null when absent. */
    public void parse(JSONObject json) {
        String raw = json.optString("data", null);
        if (TextUtils.isEmpty(raw)) {
            return;
        }
        try {
            data = new String(Base64.decode(raw, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            data = raw;
        }
    }
}
