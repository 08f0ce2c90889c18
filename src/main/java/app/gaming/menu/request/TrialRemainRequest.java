package app.gaming.menu.request;

import com.netease.android.cloudgame.plugin.export.data.TrialGameRemainResp;

/**
 * Bus request for the trial time left of the game; the answer goes to the callback.
 */
public final class TrialRemainRequest {
    public interface Callback {
        void onResult(TrialGameRemainResp response);
    }

    public final Callback callback;

    public TrialRemainRequest(Callback callback) {
        this.callback = callback;
    }
}
