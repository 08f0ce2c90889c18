/*
 * On a successful free-game-limit response, shows a dialog on the owning runtime's activity. The
 * dialog has a time-limit title, the server message or empty text, and an OK button whose
 * FreeLimitClickListener reaches the runtime through this callback's owner.
 */
package ali.acg.runtime;

import com.netease.android.cloudgame.network.SimpleHttp;
import com.netease.android.cloudgame.plugin.acg.R;
import com.netease.android.cloudgame.plugin.export.data.FreeGameLimitResponse;

import app.cloud.game.core.ui.dialog.DialogManager;
import app.plugin.util2.CommonUtils;

/**
 * @description: 获取免费游戏时长限制原因
 */
public final class FreeGameLimitCallback implements SimpleHttp.SuccessCallback<FreeGameLimitResponse> {

    public FreeGameLimitCallback(AcgRuntime runtime) {
        super();
        this.owner = runtime;
    }

    @Override
    public void onSuccess(FreeGameLimitResponse t) {
        FreeGameLimitResponse it = (FreeGameLimitResponse) t;
        // When owner.activity is null the response is dropped and no dialog is shown.
        if (owner.activity != null) {

            DialogManager.INSTANCE.createDialog(owner.activity, CommonUtils.getStringRes(R.string.common_game_time_limit),
                    it.params != null && it.params.message != null ? it.params.message : "",
                    CommonUtils.getStringRes(com.netease.android.cloudgame.commonui.R.string.common_ok),
                    "", new FreeLimitClickListener(this), null, null).show();

        }
    }

    public final AcgRuntime owner;
}
