/*
 * Runs one cloud-game session on the game SDK. handleRequest stores the request and asks the
 * server for a ticket; a ticket that arrives while the play view is attached initializes the SDK
 * once, or reports it as ready. SDK events then come back through onPaaSEvent. Those events attach
 * the game to the view, start the play_id poller, retry a lost connection once and turn errors
 * into quitWithReason. attach must supply the activity and view before the ticket arrives, because
 * the ticket callback returns early without a view. Quitting shows a dialog on the UI thread and
 * reports the code; confirming may end the game on the server before the activity finishes, and
 * destroy unregisters and stops everything.
 */
package ali.acg.runtime

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Base64
import android.view.View
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.alibaba.cloudgame.ACGGamePaaSService
import com.alibaba.cloudgame.service.CloudGameService
import com.alibaba.cloudgame.service.model.CGHid
import com.alibaba.cloudgame.service.plugin_protocol.CGRemoteBusUserNotifyListener
import com.alibaba.cloudgame.service.plugin_protocol.CGRemoteBusUserRespListener
import com.alibaba.cloudgame.service.plugin_protocol.CGRemteBusNotifyType
import com.alibaba.cloudgame.service.protocol.CGFrameIntervalProtocol
import com.alibaba.cloudgame.service.protocol.CGGameCoreProtocol
import com.alibaba.cloudgame.service.protocol.CGTlogProtocol
import com.alibaba.fastjson.JSONException
import com.netease.android.cloud.push.data.ResponseExitPlay
import com.netease.android.cloud.push.data.ResponseRunOutTimeQuit
import com.netease.android.cloudgame.application.CGApp
import com.netease.android.cloudgame.enhance.analysis.ReportLevel
import com.netease.android.cloudgame.gaming.core.IRtcReporter
import com.netease.android.cloudgame.gaming.core.RuntimeRequest
import com.netease.android.cloudgame.gaming.idle.UserIdleHandler
import com.netease.android.cloudgame.gaming.ws.data.ResultData
import com.netease.android.cloudgame.network.SimpleHttp
import com.netease.android.cloudgame.plugin.acg.R
import com.netease.android.cloudgame.plugin.acg.view.ACGPlayView
import app.bitrate.ticket.TicketResponse
import app.cloud.game.core.ui.dialog.DialogManager
import app.cloud.game.core.report.ReporterFactory
import app.event.EventBusProvider
import app.event.EventSubscribe
import app.gaming.config.RuntimeConfigImpl
import app.gaming.runtime.BaseGamingRuntime
import app.gaming.runtime.RuntimeConfig
import app.cloud.game.core.gaming.view.widget.PreloadEvents
import app.cloud.game.core.ui.dialog.ConfirmDialogBuilder
import com.netease.android.cloudgame.gaming.ws.Listener
import app.cloud.game.core.log.Logger
import app.net.CGService
import app.cloud.game.core.plugin.ServiceLocator
import app.fragment.host.FragmentHostActivity
import app.cloud.game.core.plugin.service.api.PermissionService
import app.config.LocalStore
import app.plugin.util2.CommonUtils
import ncg.api.NcgMessage
import org.json.JSONObject
import java.lang.reflect.Method

/**
 * Receives SDK events as a PaaSEventCallback. After the game becomes ready it also gets remote-bus
 * user notifications. attach registers it on the event bus and destroy unregisters it.
 */
class AcgRuntime : BaseGamingRuntime(), AcgPaaSState.PaaSEventCallback, CGRemoteBusUserNotifyListener {

    /**
     * Null until attach; the ticket callback gives up while it is null.
     */
    @JvmField
    var playView: ACGPlayView? = null
    /**
     * Set by handleRequest and again by quitGameOnServer. Most server calls and reports take the
     * game code and region from it, and skip those fields when it is null.
     */
    @JvmField
    var request: RuntimeRequest? = null
    /**
     * Stored only once a ticket arrives with the play view attached; setQuality and the SDK stop
     * in destroy do nothing while it is null.
     */
    @JvmField
    var ticket: TicketResponse? = null
    @JvmField
    var activity: Activity? = null

    /**
     * Main-looper handler that holds the play_id poller and takes UI posts whenever no activity is
     * attached.
     */
    @JvmField
    var mainHandler = Handler(Looper.getMainLooper())
    /**
     * Built with the main handler; onPaaSEvent posts the 2809000 stats events through the
     * reporter's handler.
     */
    @JvmField
    val rtcReporter = RtcStatsReporter(mainHandler)
    @JvmField
    val renderWatcher = RenderWatcher()
    /**
     * Created and cached on first getConfig call; destroy releases it.
     */
    @JvmField
    var runtimeConfig: RuntimeConfigImpl? = null
    /**
     * Empty until a ticket carries a playId. While it is empty the poller sends no play_id check,
     * and on_exit_play pushes for other play ids are ignored.
     */
    @JvmField
    var playingId = ""
    @JvmField
    var loginHandler: PaaSLoginHandler? = null

    /** 当前连接重试次数 */
    @JvmField
    var retryCount = 0
    /**
     * Becomes true only on the ready event (2701040) with a request present. An exit push with
     * code 790000101 before this point is treated as a failed start.
     */
    @JvmField
    var started = false
    /**
     * destroy unregisters it when set.
     */
    @JvmField
    var paaSListener: AcgPaaSState.PaaSEventListener? = null
    /**
     * Counts ticket failures across calls. The check uses the old value, so failures 1 and 2 retry
     * (0 < 2, 1 < 2) and failure 3 quits.
     */
    @JvmField
    var aliApiRetryTimes = 0
    @JvmField
    var quitRetryTimes = 0
    /**
     * Serves as the runtime's downloader and handles TYPE_SAVE_PIC notifications.
     */
    @JvmField
    val screenShotDownloader: ScreenShotDownloader

    @JvmField
    val playIdPoller: PlayIdPoller

    /** 挂机检测：随 play_id 轮询询问服务器，判定挂机时停止轮询并弹出退出对话框 */
    val idleHandler by lazy {
        // Created on first access, which is the first poller run that has a request. The cast
        // holds because getConfig here always returns a RuntimeConfigImpl and creates one if
        // needed.
        UserIdleHandler(getConfig() as RuntimeConfigImpl) {
            // The poller is removed before quitting so that no later poll can run another check
            // and open a second quit dialog.
            mainHandler.removeCallbacks(playIdPoller)
            quitWithReason(790000103, "长时间无操作，主动退出(gaming/idle-check)")
        }
    }

    init {
        screenShotDownloader = ScreenShotDownloader()
        playIdPoller = PlayIdPoller()
    }

    /**
     * Runs on mainHandler. It is first scheduled 60,000 ms (6000 * 10) after the ready event and
     * then re-posts itself every 300,000 ms, or 5 minutes.
     */
    inner class PlayIdPoller : Runnable {
        override fun run() {
            // A null activity counts as finishing. In that case, or when the view is missing or
            // detached, it returns without re-posting, so polling stops for good.
            if (activity?.isFinishing != false || playView?.let { ViewCompat.isAttachedToWindow(it) } != true) {
                return
            }

            // 处理轮询
            if (playingId.isNotEmpty()) {
                // The URL takes the current playingId and the SDK's current game session as its
                // two format arguments.
                val request = GenericResponseRequest(
                    playingId,
                    CGService.buildUrl(
                        "/api/v1/ali/play_id/%s?game_session=%s", playingId,
                        ACGGamePaaSService.getInteractManager().gameSession
                    )
                )
                request.responseCallback = PlayIdCheckCallback(PlayIdCheck())
                request.failureCallback = NoopFailureCallback.INSTANCE
                SimpleHttp.client.enqueue(request)
            }
            // The idle check runs on every poll that has a request, even while playingId is still
            // empty.
            this@AcgRuntime.request?.let { idleHandler.check(it.gameCode) }

            // 继续检查
            mainHandler.removeCallbacks(this)
            mainHandler.postDelayed(this, 300_000)
        }

        /**
         * Handed to the play_id response callback. When run, it moves the timeout quit onto the UI
         * thread.
         */
        inner class PlayIdCheck : Runnable {
            override fun run() {
                postToUi(PlayIdTimeoutRunnable())
            }

            inner class PlayIdTimeoutRunnable : Runnable {
                override fun run() {
                    // Polling stops before the quit dialog so the check cannot fire again while
                    // the dialog is open.
                    mainHandler.removeCallbacks(playIdPoller)
                    quitWithReason(
                        790000102, "5min轮询play_id为空或者不存在，主动退出(ali/play_id/)"
                    )
                }
            }
        }
    }

    /**
     * Posts the preload-on state, stores the request and starts the asynchronous ticket fetch. It
     * always reports the request as handled.
     */
    override fun handleRequest(request: RuntimeRequest): Boolean {
        renderWatcher.reset()

        this.request = request
        requestTicket()
        return true
    }

    override fun stop() {
    }

    /**
     * Unregisters the listener and stops polling before the SDK is released. The core is stopped
     * with the ticket's game id, user id and token only when a ticket was received.
     */
    override fun destroy() {
        paaSListener?.unregister()
        mainHandler.removeCallbacks(playIdPoller)
        // frameListener belongs to AcgPaaSState, not to this runtime. The listener is cleared only
        // while it is still this watcher, so a listener installed by another runtime is left
        // alone.
        if (AcgPaaSState.frameListener.delegate == renderWatcher) {
            AcgPaaSState.frameListener.delegate = null
        }
        val controllerManager = ACGGamePaaSService.getControllerManager()
        controllerManager.releaseControllerView()
        ticket?.run {
            val coreManager = ACGGamePaaSService.getCoreManager()
            coreManager.stop(gameId, userId, userToken)
        }
        runtimeConfig?.release()
        loginHandler?.paaSClient?.destroy()
        EventBusProvider.bus.unregister(this)
    }

    override fun getConfig(): RuntimeConfig {
        // Returns the cached config, creating a RuntimeConfigImpl the first time.
        return runtimeConfig ?: RuntimeConfigImpl(true).also { runtimeConfig = it }
    }

    override fun getRtcReporter(): IRtcReporter {
        return rtcReporter
    }

    override fun getDownloader(): com.netease.android.cloudgame.gaming.download.AbstractDownloader {
        return screenShotDownloader
    }

    override fun getCurrentRequest(): RuntimeRequest? {
        return request
    }

    override fun resume() {
        ACGGamePaaSService.getCoreManager().resume()
    }

    /**
     * 画质切换
     */
    override fun setQuality(quality: String?, callback: Listener?) {
        // Without a ticket it returns before calling the callback, so the caller gets no result.
        val ticket = ticket ?: return
        val config = com.alibaba.fastjson.JSONObject()
        try {
            // The later put on the same key replaces this integer with the string "1" or "0". For
            // example, quality "hd" with the ticket's bitrateSelfAdaption set to true sends "1".
            config.put("bitrateSelfAdaption", if ("auto" == quality) 1 else 0)
            val bitrate = ticket.getBitrateForQuality(quality)
            Logger.info(TAG, "setQuality, selQuality = $bitrate")
            config.put("bitrate", bitrate)
            config.put(
                "bitrateSelfAdaption",
                if ("auto" == quality || ticket.bitrateSelfAdaption == true) {
                    "1"
                } else {
                    "0"
                }
            )
        } catch (e: JSONException) {
            // On a JSON error the partly filled config is still sent below.
            e.printStackTrace()
        }

        val interactManager = ACGGamePaaSService.getInteractManager()
        interactManager.setGamingConfig(config)
        // The callback gets an empty ResultData as soon as the config is handed to the SDK.
        callback?.onResult(ResultData(""))
    }

    override fun setDisplayMode(mode: Int) {
        ACGGamePaaSService.getCoreManager().pause()
    }

    override fun postTask(runnable: Runnable) {
        // With no current request the runnable is dropped and never runs.
        request?.run { quitGameOnServer(this, runnable) }
    }

    /**
     * 用户申请权限
     */
    override fun onUserNotify(type: CGRemteBusNotifyType?, msg: String?, listener: CGRemoteBusUserRespListener?) {
        Logger.info(TAG, "onUserNotify, $type, $msg")
        when (type) {
            CGRemteBusNotifyType.TYPE_OPEN_CAMERA -> {
                // 推流端向用户申请视频权限
                if (!ServiceLocator.get(PermissionService::class.java).hasPermission(Manifest.permission.CAMERA)) {
                    val dialog = DialogManager.createDialog(
                        activity!!,
                        R.string.common_permission_camera_title,
                        R.string.common_permission_camera_request_tip,
                        PermissionClickListener(0, listener),
                        PermissionClickListener(1, listener)
                    )
                    // The dialog cannot be cancelled, so it can only be left through its grant
                    // (kind 0) or refuse (kind 1) button.
                    dialog.cancelable = false
                    dialog.setCanceledOnTouchOutside(false)
                    dialog.show()
                } else {
                    listener?.onUserGranted()
                }
                return
            }
            CGRemteBusNotifyType.TYPE_SAVE_PIC -> {
                // Runs only when both the request and the activity are present; otherwise the
                // notification gets no reply.
                if (listOfNotNull(request, activity).size == 2) {
                    screenShotDownloader.onScreenShot(
                        activity!!,
                        listener,
                        request!!.gameCode
                    )
                }
                return
            }
            CGRemteBusNotifyType.TYPE_SAVE_PIC_SUCCESS -> {
                // 云游戏截图成功
                CommonUtils.showToastResId(R.string.gaming_screen_shot_save_success)
                ReporterFactory.getReporter().report(ReportLevel.NORMAL, "screenshot_save", null)
                return
            }
            CGRemteBusNotifyType.TYPE_SAVE_PIC_FAILED -> {
                // 云游戏截图失败
                CommonUtils.showErrorToastResId(com.netease.android.cloudgame.gaming.R.string.gaming_screen_shot_save_failure)
                return
            }
            else -> {}
        }
        // Reached only by types without a branch, because every handled type returns above.
        Logger.info(TAG, "onUserNotify unknown, $type, $msg")
    }

    fun attach(activity: Activity, playView: ACGPlayView?) {
        this.playView = playView
        this.activity = activity
        EventBusProvider.bus.register(this)
    }

    /**
     * Each retry builds a fresh request. game_code and region are sent only when a request exists,
     * and fps is 60 on high-fps devices, otherwise 30.
     */
    fun requestTicket() {
        val request = TicketRequest(
            CGService.buildUrl("/api/v2/ali-params")
        )
        // the game to open, where, and at which frame rate
        this.request?.run {
            request.params["game_code"] = gameCode
            request.params["region"] = region
        }
        request.params["fps"] = if (CommonUtils.isHighFps(CGApp.getApplication())) 60 else 30
        request.successCallback = object : SimpleHttp.SuccessCallback<TicketResponse> {
            override fun onSuccess(response: TicketResponse) {
                Logger.info(TAG, "getTicket success $response")
                // 网络请求过程中，发生 Activity 销毁的场景
                val view = playView
                // A null activity is treated as finishing, so a ticket that comes after teardown
                // is dropped.
                if (activity?.isFinishing != false || view == null) {
                    return
                }
                // A ticket that comes before the play view is first attached waits for the attach.
                if (!ViewCompat.isAttachedToWindow(view)) {
                    view.post { onSuccess(response) }
                    return
                }

                this@AcgRuntime.ticket = response
                // A new ticket starts a new render wait, so the preload-on state is posted again.
                renderWatcher.reset()

                response.playId?.let {
                    playingId = it
                }

                LocalStore.INSTANCE.refresh()

                val appKey = response.accessKeyId
                val appSecret = response.accessKey
                val application: Application? = activity?.application
                val resultCallback = GameStartCallback(this@AcgRuntime, response)
                Logger.debug("AliCG-ACGManager", "init", AcgPaaSState.isPaaSReady)
                val lastAppKey = AcgPaaSState.appKey
                // A changed key is only logged. The SDK is not initialized again, so it keeps the
                // first key.
                if (lastAppKey != null && lastAppKey != appKey) {
                    Logger.warn("by ali: NOT ALLOW change app-key after init, last: ${AcgPaaSState.appKey}  current:$appKey")
                }
                // SDK 只初始化一次，已初始化时直接回调成功
                if (!AcgPaaSState.isPaaSReady) {
                    // The key is recorded before init so that later tickets can be compared with
                    // it.
                    AcgPaaSState.appKey = appKey
                    val handler = AcgPaaSEventHandler(resultCallback)
                    ACGGamePaaSService.addListener(AcgPaaSState.PaaSEventListener(handler))
                    CloudGameService.registerService(CGTlogProtocol::class.java, AcgTlogAdapter())
                    // frameListener is registered only during this one-time init; each runtime
                    // points its delegate at its own watcher in attachGameToView.
                    CloudGameService.registerService(CGFrameIntervalProtocol::class.java, AcgPaaSState.frameListener)
                    val coreManager = ACGGamePaaSService.getCoreManager()
                    coreManager.init(application, appKey, appSecret)
                } else {
                    // When the SDK is already up, the start callback gets success with code 103010
                    // at once and init is skipped.
                    resultCallback.onResult(true, 103010)
                }

                // A missing flag counts as false.
                rtcReporter.bitrateSelfAdaption = response.bitrateSelfAdaption ?: false

                rtcReporter.regionName = this@AcgRuntime.request?.regionName ?: "ali"
            }
        }
        request.failureCallback = object : SimpleHttp.FailureCallback {
            override fun onFailure(code: Int, msg: String?) {
                Logger.info(TAG, "getTicket fail $code, $msg")

                // The old value is compared: failures 1 and 2 call requestTicket again, and
                // failure 3 falls through to quit.
                if (aliApiRetryTimes++ < 2) {
                    Logger.error(TAG, "httpGetTicket mFail: code: $code, msg: $msg, mAliApiRetryTimes = $aliApiRetryTimes")
                    requestTicket()
                    return
                }
                Logger.error(TAG, "httpGetTicket mFail: code: $code, msg: $msg")
                var errCode = code
                // Only these three codes are offset, so 9002 becomes 790009002. Any other code is
                // passed through unchanged.
                if (errCode == 9000 || errCode == 9002 || errCode == 9003) {
                    errCode += 790000000
                }
                quitWithReason(errCode, "调用ali-params接口失败: code = $errCode, msg = $msg")
            }
        }
        SimpleHttp.client.enqueue(request)
    }

    /**
     * JSON request whose body is parsed into a TicketResponse for requestTicket's callbacks.
     */
    class TicketRequest(url: String) :
        SimpleHttp.JsonRequest<TicketResponse>(url)

    /*
     * =====================================================
     * 游戏事件处理
     * =====================================================
     */

    /**
     * 处理所有游戏相关的回调，包括错误码、自定义消息等
     */
    override fun onPaaSEvent(
        stage: Int,
        subCode: Int,
        msg: String?,
        level: String?,
        listener: AcgPaaSState.PaaSEventListener?
    ) {
        /**
         * 2809000 goes only to the RTC reporter on its own handler. It returns before logging, so
         * these stats events never reach the log.
         */
        if (2809000 == subCode) {
            rtcReporter.handler.post(ProgressUpdateTask(rtcReporter, subCode, msg))
            return
        }

        /**
         * A null level is logged as an error, the same as onError and onWarning.
         */
        if ("onError" == level || "onWarning" == level || level == null) {
            Logger.error(
                TAG, "onAcgPaaS-Danger, type= $stage, code= $subCode, msg= $msg, level= $level, gameSession= ${
                    ACGGamePaaSService.getInteractManager().gameSession
                }"
            )
        } else {
            Logger.info(
                TAG, "onAcgPaaS-Normal, type= $stage, code= $subCode, msg= $msg, level= $level, gameSession= ${
                    ACGGamePaaSService.getInteractManager().gameSession
                }"
            )
        }

        /**
         * Codes are matched in order. Only when none of the listed codes matches does an onError
         * level end the session below.
         */
        if (201010 == subCode) {
            attachGameToView(activity, playView, renderWatcher)
        }
        else if (2701040 == subCode) {
            // The ready event resets the reconnect count and the render wait. The session steps
            // after it run only while a request is present.
            retryCount = 0
            renderWatcher.ready = false
            postToUi(ConfigRefreshTask.INSTANCE)

            val request = request
            if (request != null) {
                reportQuit(1999, null)
                val task = QualityChangeTask(this)
                val activity = activity
                if (activity != null) {
                    activity.runOnUiThread(task)
                } else {
                    mainHandler.post(task)
                }

                // 开始启动
                started = true
                mainHandler.removeCallbacks(playIdPoller)
                // The first poll comes after 60,000 ms; after that the poller schedules itself
                // every 5 minutes.
                mainHandler.postDelayed(playIdPoller, 6000 * 10)
                loginHandler().paaSClient.onGameReady()

                sendGameMessage(6, null)
                val interactManager = ACGGamePaaSService.getInteractManager()
                // From here on, SDK user notifications reach onUserNotify.
                interactManager.setRemoteBusUserAuthorizate(this)
            }
        }
        else if (403010 == subCode) {
            var ncgMessage: NcgMessage? = null
            // CG的自定义消息
            if (msg!!.isNotEmpty()) {
                if (!TextUtils.isEmpty(msg)) {
                    try {
                        val jsonObject = JSONObject(msg)
                        val type = jsonObject.optInt("ncg_type")
                        if (type != 0) {
                            val message = NcgMessage(type)
                            message.parse(jsonObject)
                            ncgMessage = message
                        }
                    } catch (e: Exception) {
                        Logger.error("NCGMessageApi", e)
                    }
                }
                if (ncgMessage != null && ncgMessage.type == -1) {
                    loginHandler().paaSClient.handleMessage(
                        ncgMessage.data ?: ""
                    )
                }
            }
        }
        else if (2201010 == subCode) {
            renderWatcher.reset()
        }
        else if (2301010 == subCode) {
            renderWatcher.ready = false
            postToUi(ConfigRefreshTask.INSTANCE)
        }
        else if (2201012 == subCode) {
            // 断网回退，需要自动尝试重连服务器
            ++retryCount
            if (retryCount < 2) {
                // 第1次重连
                val interactManager = ACGGamePaaSService.getInteractManager()
                interactManager.retryConnectServer()
                Logger.error(TAG, "第 $retryCount 重连")
                renderWatcher.reset()
            } else {
                quitWithReason(subCode, "自动重连超过最大次数")
            }
        } else if ("onError" == level) {
            // Other error codes are offset into the quit range, so subCode 5 is reported as
            // 790000005.
            val code = 790000000 + subCode
            quitWithReason(code, "$subCode $msg")
        }
    }

    /**
     * Starts the core on the view and sets up input: gamepad index 0, virtual HID off, and touch,
     * physical, mouse and keyboard on. Frames are captured every 1000 ms so the watcher can detect
     * rendering. The session info is then built for the RTC reporter.
     */
    private fun attachGameToView(
        activity: Activity?, view: ACGPlayView?, frameListener: RenderWatcher
    ) {
        Logger.debug("AliCG-ACGManager", "attachGameToView", view)

        val coreManager = ACGGamePaaSService.getCoreManager()
        val controllerManager = ACGGamePaaSService.getControllerManager()
        val interactManager = ACGGamePaaSService.getInteractManager()
        coreManager.start(activity, view)
        controllerManager.setDefaultGamepadIndex(0)
        controllerManager.setHidConfig(CGHid.HID_VIRTUAL.desc, false)
        controllerManager.setHidConfig(CGHid.HID_TOUCH.desc, true)
        controllerManager.setHidConfig(CGHid.HID_PHYSICAL.desc, true)
        controllerManager.setHidConfig(CGHid.HID_MOUSE.desc, true)
        controllerManager.setHidConfig(CGHid.HID_KEYBOARD.desc, true)
        // 设置截帧间隔
        val gameCoreProtocol = CloudGameService.getService(CGGameCoreProtocol::class.java)
        gameCoreProtocol?.setFrameInterval(1000L)
        // frameListener is registered as the CGFrameIntervalProtocol service at SDK init. Pointing it
        // at this watcher routes the captured frames into RenderWatcher.
        AcgPaaSState.frameListener.delegate = frameListener

        val gameSession = interactManager.gameSession
        // The game code and user id fall back to empty strings when there is no request.
        val info = RtcStatsReporter.RtcSessionInfo(
            gameSession, rtcReporter.regionName, request?.gameCode ?: "",
            request?.userId ?: "", rtcReporter.playId
        )
        rtcReporter.sessionInfo = info
    }

    /**
     * 渲染状态监听器
     */
    inner class RenderWatcher : CGFrameIntervalProtocol {

        @JvmField
        var ready = true

        /**
         * Arms the watcher and posts the preload-on state, so each reset is paired with at most
         * one later off post.
         */
        fun reset() {
            ready = true
            postToUi(RenderStateOn)
        }

        override fun onFrameIntervalAvailable(bitmap: Bitmap?) {
            if (ready) {
                ready = false
                postToUi(RenderStateOff)
            }
        }
    }

    /**
     * The dialog text is chosen by code. With endOnServer == true, confirming first ends the game on the
     * server (postTask) and then finishes the activity. Codes 792001090, 792001013 and 1516 finish
     * the activity directly. A null subCode is reported as 0.
     */
    fun quitWithReason(subCode: Int?, msg: String?) {
        // The default text includes the code. 792001012 gets the timeout text but still ends the
        // game on the server. The 1516 text takes no code argument.
        var dialogText =
            CGApp.getResources().getString(R.string.gaming_quit_reason_unknown, subCode)
        var endOnServer = true
        if (subCode == 792001012) {
            dialogText = CGApp.getResources().getString(
                R.string.gaming_quit_reason_timeout_simple,
                subCode
            )
        } else if (subCode == 792001090 || subCode == 792001013) {
            dialogText = CGApp.getResources().getString(R.string.gaming_quit_reason_switch_device, subCode)
            endOnServer = false
        } else if (subCode == 1516) {
            dialogText = CGApp.getResources().getString(R.string.gaming_quit_reason_not_support_switch)
            endOnServer = false
        }
        // The dialog is shown on the UI thread, but the quit is reported right away, before the
        // user confirms.
        val task = QuitDialogRunnable(dialogText, endOnServer)
        val activity = activity
        if (activity != null) {
            activity.runOnUiThread(task)
        } else {
            mainHandler.post(task)
        }
        reportQuit(subCode ?: 0, msg)
    }

    /**
     * 游戏退出事件上报
     *
     * @param subCode 退出事件码
     */
    fun reportQuit(subCode: Int, msg: String?) {
        // Always carries code. region and region_name are set, as empty strings when null, only
        // when a request exists. text and game_session are added only when present.
        val map = HashMap<String, Any>()
        map["code"] = subCode
        request?.run {
            map["region"] = region ?: ""
            map["region_name"] = regionName ?: ""
        }
        msg?.run {
            map["text"] = msg
        }
        val interactManager = ACGGamePaaSService.getInteractManager()
        val gameSession = interactManager.gameSession
        gameSession?.run {
            map["game_session"] = gameSession
        }
        ReporterFactory.getReporter().reportCode(subCode, map)
    }

    /**
     * Sends JSON with ncg_type and, only for non-empty data, a Base64 data field; for example,
     * type 6 with "hi" sends {"ncg_type":6,"data":"aGk="}. If encoding fails the raw text is sent.
     * If building the JSON fails nothing is sent, and send errors are only logged.
     */
    fun sendGameMessage(type: Int, data: String?) {
        val message = try {
            val jsonObject = JSONObject()
            jsonObject.put("ncg_type", type)
            var payload = data
            if (!TextUtils.isEmpty(payload)) {
                // data 以 Base64 编码后发送
                if (TextUtils.isEmpty(payload)) {
                    payload = ""
                } else {
                    try {
                        payload = String(Base64.encode(payload!!.toByteArray(Charsets.UTF_8), Base64.NO_WRAP), Charsets.UTF_8)
                    } catch (e: Exception) {
                        Logger.error("Encrypt", e)
                    }
                }
                jsonObject.put("data", payload)
            }
            jsonObject.toString()
        } catch (e: Exception) {
            Logger.error("NCGMessageApi", e)
            null
        }
        if (message != null) {
            try {
                val interactManager = ACGGamePaaSService.getInteractManager()
                interactManager.sendDataToGame(message.toByteArray(Charsets.UTF_8))
            } catch (e: Exception) {
                Logger.exception(TAG, e)
            }
        }
    }

    /**
     * Posts PreloadRequest(true) on the event bus when the render wait is reset.
     */
    private object RenderStateOn : Runnable {
        override fun run() {
            EventBusProvider.bus.post(
                PreloadEvents.PreloadRequest(true)
            )
        }
    }

    /**
     * Posts PreloadRequest(false) once the first frame arrives after a reset.
     */
    private object RenderStateOff : Runnable {
        override fun run() {
            EventBusProvider.bus.post(
                PreloadEvents.PreloadRequest(false)
            )
        }
    }

    /**
     * Kind 0 grants the camera request. Kind 1 shows a toast and refuses it.
     */
    private inner class PermissionClickListener(
        private val kind: Int, private val listener: CGRemoteBusUserRespListener?
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            when (kind) {
                0 -> {
                    listener?.onUserGranted()
                }
                1 -> {
                    CommonUtils.showErrorToastResId(R.string.gaming_video_permission_forbid)
                    listener?.onUserRefused()
                }
                else -> {
                    throw NullPointerException()
                }
            }
        }
    }

    /** 结束游戏接口回调监听 */
    private class DoneCallback(private val runnable: Runnable?) : SimpleHttp.SuccessCallback<SimpleHttp.Response> {

        override fun onSuccess(response: SimpleHttp.Response) {
            runnable?.run()
        }

    }

    private inner class QuitDialogRunnable(
        private val dialogText: String, private val endOnServer: Boolean
    ) : Runnable {
        override fun run() {
            // The dialog has only a confirm button and dismisses itself when it is pressed.
            val dialog = ConfirmDialogBuilder(dialogText, null)
            dialog.setPositiveButton(com.netease.android.cloudgame.gaming.R.string.gaming_quit_sure, QuitDialogClick())
            dialog.autoDismiss = true
            dialog.show()
        }

        private inner class QuitDialogClick : View.OnClickListener {
            override fun onClick(v: View) {
                if (endOnServer) {
                    // The activity finishes through quitGameOnServer's runnable, after the DELETE
                    // succeeds or first fails. It does not finish when there is no request.
                    postTask(FinishActivityRunnable())
                } else {
                    activity?.finish()
                }
            }

            private inner class FinishActivityRunnable : Runnable {
                override fun run() {
                    activity?.finish()
                }
            }
        }
    }

    @EventSubscribe("on_exit_play")
    fun on(play: ResponseExitPlay) {
        Logger.info(
            TAG,
            "on_exit_play, play.playId = ${play.playId}, mPlayingId = $playingId, kickCode = ${play.kickCode}"
        )
        // Pushes with an empty play id, or one that differs from playingId, are ignored.
        if (play.playId.isEmpty()) {
            return
        }
        if (play.playId == playingId) {
            val kickCode = play.kickCode
            // 790000101 after a successful start closes the game without a dialog. In a
            // FragmentHostActivity the current game fragment's tag is popped, otherwise the
            // activity finishes; nothing happens while the activity is finishing.
            if (790000101 == kickCode) {
                if (!started) {
                    quitWithReason(790000105, "启动失败异常，收到on_exit_play退出")
                    return
                }
                reportQuit(kickCode, "用户调退出接口, 通知其它端 push")
                val activity = activity
                if (activity != null && !activity.isFinishing) {
                    if (activity is FragmentHostActivity) {
                        val fragment: Fragment? = activity.currentGameFragment
                        if (fragment != null) {
                            val fragmentManager: FragmentManager = activity.supportFragmentManager
                            val tag = fragment.tag
                            // 通过反射立即弹出回退栈，失败时退回 popBackStack
                            try {
                                val popBackStackImmediateMethod: Method = fragmentManager.javaClass.getDeclaredMethod(
                                    "popBackStackImmediate",
                                    String::class.java,
                                    Int::class.javaPrimitiveType,
                                    Int::class.javaPrimitiveType
                                )
                                popBackStackImmediateMethod.isAccessible = true
                                // The reflective call and the public fallback use the same tag and
                                // flags 0.
                                popBackStackImmediateMethod.invoke(fragmentManager, tag, -1, 0)
                            } catch (e: Exception) {
                                try {
                                    fragmentManager.popBackStack(tag, 0)
                                } catch (e: IllegalStateException) {
                                    Logger.exception("ExtFunctions", e)
                                }
                            }
                        }
                    } else {
                        activity.finish()
                    }
                }
                return
            }
            // Any other kick code goes through the quit dialog and its report.
            quitWithReason(kickCode, "logic push 退出")
        }
    }

    @EventSubscribe("on_run_out_time_exit")
    fun on(quit: ResponseRunOutTimeQuit?) {
        Logger.info(TAG, "on_run_out_time_exit")
        request?.run {
            val request = FreeGameLimitRequest(
                gameCode, CGService.buildUrl("/api/v2/games/%s", gameCode)
            )
            request.failureCallback = HtmlFailureCallback.INSTANCE
            request.successCallback = FreeGameLimitCallback(this@AcgRuntime)
            SimpleHttp.client.enqueue(request)
        }
    }

    /**
     * runOnUiThread runs at once when already on the UI thread, otherwise it posts. Without an
     * activity, the work goes to the main handler.
     */
    private fun postToUi(runnable: Runnable) {
        val activity = activity
        if (activity != null) {
            activity.runOnUiThread(runnable)
        } else {
            mainHandler.post(runnable)
        }
    }

    fun quitGameOnServer(request: RuntimeRequest, runnable: Runnable?) {
        this.request = request

        ReporterFactory.getServer()
        val url = CGService.current.host +
                "/api/v2/users/@me/games-playing" +
                "/" +
                this.request?.gameCode

        // 结束游戏
        val httpRequest = object : SimpleHttp.DeleteRequest<SimpleHttp.Response>(url) {}
        httpRequest.successCallback = DoneCallback(runnable)
        httpRequest.failureCallback = object : SimpleHttp.FailureCallback {
            override fun onFailure(code: Int, msg: String?) {
                Logger.error(TAG, "httpQuitGame failure, $code, $msg")
                // The caller's runnable runs once either way: on success, or on the first failure.
                // The repeated request carries null, so it never runs the runnable again. Like the
                // ticket, the request is repeated twice at most (the counter is never reset).
                if (quitRetryTimes++ < 2) {
                    quitGameOnServer(request, null)
                }
                runnable?.run()
            }
        }
        SimpleHttp.client.enqueue(httpRequest)
    }

    /**
     * Created once with the activity present at first call. A later attach does not change the
     * activity it was built with.
     */
    fun loginHandler(): PaaSLoginHandler {
        if (loginHandler == null) {
            loginHandler = PaaSLoginHandler(activity, this)
        }
        return loginHandler!!
    }

    companion object {
        private const val TAG = "AliCG-ACGRuntime"
    }
}
