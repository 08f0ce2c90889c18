/*
 * Runs onNoPlayId when a JSON response has no non-empty play_id.
 */
package ali.acg.runtime;

import com.netease.android.cloudgame.network.SimpleHttp;

import app.cloud.game.core.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayIdCheckCallback implements SimpleHttp.SuccessCallback<String> {

  public PlayIdCheckCallback(Runnable onNoPlayId) {
    this.onNoPlayId = onNoPlayId;
  }

  @Override
  public final void onSuccess(String response) {
    try {
      // optString returns an empty string for a missing key, so an absent or empty play_id both
      // run the action; a body that is not a JSON object is ignored.
      String playId = new JSONObject(response).optString("play_id");
      Logger.infoMessage("AliCG-ACGRuntime", "playIdCheck play_id: " + playId);
      if (playId.length() == 0) {
        onNoPlayId.run();
      }
    } catch (JSONException ignore) {
    }

  }

  public final Runnable onNoPlayId;
}
