/*
 * Connects the ALI-type PaaS login client to the given activity as soon as the handler is built,
 * and keeps that client. The connect callback runs the login task at once when no login is needed,
 * and posts it through the runtime when login is needed. Connect errors are reported to the
 * runtime as game message -1.
 */
package ali.acg.runtime;

import android.app.Activity;

import com.netease.android.cloudgame.plugin.export.interfaces.BizType;

import app.cloud.game.core.plugin.ServiceLocator;
import app.cloud.game.core.plugin.service.api.AliPaaSManager;
import app.cloud.game.core.plugin.service.api.ConnectCallback;
import app.cloud.game.core.plugin.service.api.LoginSdk;

public final class PaaSLoginHandler {

    public final AcgRuntime runtime;

    public PaaSLoginHandler(Activity activity, AcgRuntime runtime) {
        this.runtime = runtime;
        paaSClient = ServiceLocator.get(AliPaaSManager.class).getClient(BizType.ALI);
        paaSClient.connect(
                activity, new ConnectCallback() {
                    @Override
                    public void onLoginCheck(boolean needsLogin, Runnable loginTask) {
                        // Posting hands the task to the runtime's postTask instead of running it
                        // inside the connect callback.
                        if (needsLogin) {
                            PaaSLoginHandler.this.runtime.postTask(loginTask);
                        } else {
                            loginTask.run();
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                        PaaSLoginHandler.this.runtime.sendGameMessage(
                                -1, errorMsg);
                    }
                });
    }

    public final LoginSdk paaSClient;
}
