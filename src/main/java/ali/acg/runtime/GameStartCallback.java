/*
 * Continues game start once PaaS dispatch reports its result. On success it replaces the runtime's
 * PaaS event listener with a fresh one routed to the runtime and resets the render watcher. When
 * both a runtime request and a ticket exist, it also builds a CGGamePrepareObj from the ticket and
 * passes it to the SDK core manager's prepare. On failure it quits the runtime with the result
 * code. Nothing at all happens if the activity is null or finishing, or if there is no play view.
 */
package ali.acg.runtime;

import com.alibaba.cloudgame.ACGGamePaaSService;
import com.alibaba.cloudgame.model.CGGamePrepareObj;
import com.netease.android.cloudgame.gaming.core.RuntimeRequest;

import app.cloud.game.core.log.Logger;
import app.bitrate.ticket.TicketResponse;

import java.util.Map;

public final class GameStartCallback implements AcgPaaSState.PaaSResultCallback {

    public GameStartCallback(
            AcgRuntime gameRuntime,
            TicketResponse ticket) {
        this.gameRuntime = gameRuntime;
        this.ticket = ticket;
    }

    public final AcgRuntime gameRuntime;

    public final TicketResponse ticket;

    @Override
    public void onResult(boolean success, int code) {
        Logger.info("AliCG-ACGRuntime", "startFromTicket onResult ", success, code);
        // This check comes before success or failure is handled, so a failure result on a dead
        // activity neither quits nor prepares; it is only logged.
        if (gameRuntime.activity == null || gameRuntime.activity.isFinishing()
                || gameRuntime.playView == null) {
            Logger.error("AliCG-ACGRuntime", "Illegal activity status",
                    gameRuntime.activity, gameRuntime.playView);
            return;
        }
        if (success) {
            // The old listener is unregistered first so only one listener feeds SDK events to the
            // runtime; otherwise both would stay registered with the SDK.
            if (gameRuntime.paaSListener != null) {
                gameRuntime.paaSListener.unregister();
            }

            AcgPaaSState.PaaSEventListener listener = new AcgPaaSState.PaaSEventListener(gameRuntime);
            ACGGamePaaSService.addListener(listener);
            gameRuntime.paaSListener = listener;
            gameRuntime.renderWatcher.reset();
            RuntimeRequest request = gameRuntime.request;
            /**
             * 调用 coreManager 完成游戏初始化准备工作
             */
            if (request != null) {
                TicketResponse ticketInfo = ticket;
                Logger.info(
                        "AliCG-ACGManager",
                        "prepareGame", ticketInfo);
                if (ticketInfo != null) {
                    CGGamePrepareObj prepareObj = new CGGamePrepareObj();
                    prepareObj.enableCustomGamePad = false;
                    prepareObj.token = ticketInfo.userToken;
                    prepareObj.userId = ticketInfo.userId;
                    prepareObj.userLevel = ticketInfo.userLevel;
                    prepareObj.vipLevel = ticketInfo.userVipLevel;
                    prepareObj.mixGameId = ticketInfo.gameId;
                    prepareObj.disableAutoAdapterView = true;
                    // A null bitrateSelfAdaption in the ticket is taken as false, so the Boolean
                    // is never unboxed from null.
                    prepareObj.bitrateSelfAdaption = ticketInfo.bitrateSelfAdaption != null ? ticketInfo.bitrateSelfAdaption : false;
                    prepareObj.region = ticketInfo.regionName;
                    prepareObj.gameSession = ticketInfo.gameSession;
                    prepareObj.gameCmdParam = ticketInfo.gameCmdParam;
                    prepareObj.bitrate = ticketInfo.getBitrateForQuality(request.quality);
                    prepareObj.fps = ticketInfo.fps;
                    Map<String, Object> extraParams = prepareObj.extraParams;
                    extraParams.put("skipDispatch", true);
                    Integer realResolution = null;
                    // Resolution is copied from the ticket text only when it parses to 1 or 2. For
                    // example, "2" sets prepareObj.resolution to 2, while "3", null or "hd" leave
                    // the field at its default; "hd" also logs the parse error.
                    try {
                        String resolutionText = ticketInfo.resolution;
                        Integer parsed;
                        if (resolutionText != null) {
                            parsed = Integer.parseInt(resolutionText);
                        } else {
                            parsed = null;
                        }

                        if ((parsed != null && parsed.intValue() == 1) || (parsed != null && parsed.intValue() == 2)) {
                            realResolution = parsed;
                        }


                    } catch (NumberFormatException ex) {
                        Logger.errorMessage(ticketInfo.tag, "getRealResolution error " + ex);
                    }

                    if (realResolution != null) {
                        prepareObj.resolution = realResolution.intValue();
                    }

                    ACGGamePaaSService.ACGCoreManager coreManager = ACGGamePaaSService.getCoreManager();
                    coreManager.prepare(prepareObj);
                }
            }
        } else {
            gameRuntime.quitWithReason(code, "ERROR FAIL GET TICKET");
        }

    }
}
