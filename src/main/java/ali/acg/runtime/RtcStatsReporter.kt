/*
 * Holds the RTC stats state of a cloud gaming session and turns one snapshot of the SDK's stats
 * JSON into on-screen labels, a debug summary and a report object. The reporter keeps loosely
 * typed props, stats listeners, weak-network limits and the session identity. StatsTextRenderer
 * wraps one stats JSON string with a RtcSessionInfo and the reporter, and parses that string again
 * on every call instead of caching fields. Display methods write only into views attached to a
 * window, and delay colour thresholds are fetched on first use and then kept per renderer. The SDK
 * version for the summary and the report comes from AcgPaaSState, which is filled by reflection
 * the first time it is empty.
 */
package ali.acg.runtime

import android.os.Handler
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.ArrayMap
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.alibaba.cloudgame.ACGGamePaaSService
import com.netease.android.cloudgame.application.CGApp
import com.netease.android.cloudgame.gaming.core.IRtcReporter
import com.netease.android.cloudgame.gaming.core.RuntimeRequest
import com.netease.android.cloudgame.plugin.acg.R
import com.netease.android.cloudgame.utils.DevicesUtils
import app.gaming.runtime.BitrateCalculator
import app.gaming.runtime.GamingStatsReporter
import app.gaming.runtime.GamingStatsReporter.StatsDisplay
import app.gaming.runtime.GamingStatsReporter.StatsListener
import app.gaming.runtime.GamingStatsReporter.Thresholds
import app.config.RemoteConfig
import app.cloud.game.core.log.Logger
import app.util.AppInfo
import app.plugin.util2.CommonUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.HashSet

/**
 * 阿里云的RTC上报
 */
class RtcStatsReporter(val handler: Handler) : IRtcReporter {
    companion object {
        private const val TAG = "AliCG-ACGRtcReporter"
    }

    /**
     * Only values stored as Long come back; anything else gives 0L, including a missing key, a
     * null value or an Int stored with setProp(prop, 5).
     */
    override fun getLongProp(prop: IRtcReporter.RtcProp?): Long {
        return when (val value = props[prop]) {
            is Long -> value
            else -> 0L
        }
    }

    /**
     * The three limits are read from remote config once, when the instance is built, with defaults
     * of 5, 65 and 5; the counters start at zero and weakNetOpened starts false.
     */
    class WeakNetConfig {
        @JvmField
        val maxCount = RemoteConfig.INSTANCE.getInt("mini",
                "full_speed_download_weak_net_duration", 5)
        @JvmField
        val delayThreshold = RemoteConfig.INSTANCE.getInt("mini",
                "full_speed_download_weak_net_delay_time", 65)
        @JvmField
        val lossThreshold = RemoteConfig.INSTANCE.getInt("mini",
                "full_speed_download_weak_net_loss_size", 5)

        @JvmField
        var weakNetOpened = false
        @JvmField
        var lastTickTime = 0L
        @JvmField
        var delayCount = 0
        @JvmField
        var lossCount = 0
    }

    /**
     * Immutable session identity; changing one part means building a new instance, as setGameCode
     * does.
     */
    class RtcSessionInfo(
            val gameSession: String?,
            val region: String,
            val gameCode: String?,
            val userId: String?,
            val playId: String
    )

    @JvmField
    var bitrateSelfAdaption = false
    @JvmField
    var eventLog = JSONArray()
    @JvmField
    val listeners = HashSet<StatsListener>(2)
    /**
     * Android's ArrayMap also accepts a null key, so setProp(null, v) and getLongProp(null) share
     * a single slot.
     */
    val props = ArrayMap<IRtcReporter.RtcProp?, Any?>()
    @JvmField
    val weakNetConfig = WeakNetConfig()
    @JvmField
    var recordNext = true
    @JvmField
    var latestStats: StatsTextRenderer? = null
    /**
     * Starts with an empty string in every field until it is replaced.
     */
    @JvmField
    var sessionInfo = RtcSessionInfo("", "", "", "", "")
    @JvmField
    var playId = ""
    var regionName = "ali"
    override fun setProp(prop: IRtcReporter.RtcProp?, value: Any?) {
        props[prop] = value
    }

    /**
     * Only this field changes; sessionInfo keeps its own playId.
     */
    override fun setPlayId(playId: String) {
        this.playId = playId
    }

    /**
     * The other four fields are copied from the current sessionInfo, so only the game code
     * changes; a renderer already built with the old info keeps the old value.
     */
    override fun setGameCode(gameCode: String) {
        sessionInfo = RtcSessionInfo(sessionInfo.gameSession, sessionInfo.region, gameCode, sessionInfo.userId, sessionInfo.playId)
    }

    /**
     * Null is ignored, and because the set is a HashSet, adding the same listener twice keeps one
     * entry.
     */
    override fun addListener(listener: StatsListener?) {
        if (listener != null) {
            this.listeners.add(listener)
        }
    }

    override fun removeListener(listener: StatsListener?) {
        if (listener != null) {
            this.listeners.remove(listener)
        }
    }

    /**
     * A renderer only ever reflects the snapshot it was built with, because every method parses
     * json anew. Its bitrateSelfAdaption flag shows up only in the summary text.
     */
    class StatsTextRenderer(
            val info: RtcSessionInfo,
            val json: String,
            val reporter: RtcStatsReporter
    ) : StatsDisplay {
        var cachedThreshold: Thresholds? = null
        @JvmField
        var bitrateSelfAdaption: Boolean = false

        /**
         * optLong gives 0 when packetLossRate is absent, and malformed json is logged and also
         * gives 0.
         */
        override fun getPacketLoss(): Long {
                var packetLoss = 0L
                try {
                    val result = JSONObject(json)
                    packetLoss = result.optLong("packetLossRate", 0L)
                } catch (e: Exception) {
                    Logger.exception(TAG, e)
                }
                return packetLoss
            }

        /**
         * Null or detached views are left untouched; the text is empty when there is no request or
         * no region name, otherwise the "服务器:" prefix, the name and a trailing space.
         */
        override fun showRegion(request: RuntimeRequest?, region: TextView?) {
            if (region == null || !ViewCompat.isAttachedToWindow(region)) {
                return
            }
            region.text = if (request == null || TextUtils.isEmpty(request.regionName)) {
                ""
            } else
                "服务器:" + request.regionName + " "
            return
        }

        /**
         * Same pattern as getPacketLoss: netWorkDelay is read as an Int and widened, and it is 0
         * when missing or unparsable.
         */
        override fun getLatency(): Long {
                var latency = 0L
                try {
                    val result = JSONObject(json)
                    latency = result.optInt("netWorkDelay", 0).toLong()
                } catch (e: Exception) {
                    Logger.exception(TAG, e)
                }
                return latency
            }

        override fun showDelay(request: RuntimeRequest?, delay: TextView?) {
            if (delay == null || !ViewCompat.isAttachedToWindow(delay)) {
                return
            }
            // For 120 ms the label is "延时:120ms", and the span starts at 3, after the
            // three-character prefix, so only "120ms" is coloured. Nothing is coloured below
            // mediumMs, and from highMs upward the high colour is used.
            val result = JSONObject(json)
            val delayValue = result.optInt("netWorkDelay", 0)
            val label = "延时:${delayValue}ms"
            val end = label.length
            val text = SpannableStringBuilder(label)
            // The thresholds are fetched on first use and kept in cachedThreshold, which
            // showDelayAndLoss reuses.
            if (cachedThreshold == null) {
                cachedThreshold = GamingStatsReporter.defaultThresholds
            }
            val threshold = cachedThreshold
            if (delayValue >= threshold!!.mediumMs) {
                text.setSpan(ForegroundColorSpan(colorFor("delay",
                        if (delayValue >= threshold.highMs) 2 else 1)), 3, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            delay.setText(text, TextView.BufferType.SPANNABLE)
            return
        }

        override fun showDelayAndLoss(delay: TextView?, pLoss: TextView?) {
            if (delay == null || !ViewCompat.isAttachedToWindow(delay) || pLoss == null || !ViewCompat.isAttachedToWindow(pLoss)) {
                return
            }
            // Both values come from the same snapshot, and a negative value prints a plain zero
            // label without colour.
            val result = JSONObject(json)
            val delayVal = result.optInt("netWorkDelay", 0)
            val pLossVal = result.optLong("packetLossRate", 0L).toInt()
            if (delayVal >= 0) {
                // This label has no colon, so the span starts at 2: for 250 ms, "250ms" in
                // "延时250ms" is coloured, in the high colour if 250 reaches highMs.
                val label = "延时${delayVal}ms"
                val end = label.length
                val text = SpannableStringBuilder(label)
                if (cachedThreshold == null) {
                    cachedThreshold = GamingStatsReporter.defaultThresholds
                }
                val threshold = cachedThreshold
                if (delayVal >= threshold!!.mediumMs) {
                    if (delayVal >= threshold.highMs)
                        text.setSpan(ForegroundColorSpan(colorFor("delay", 2)), 2, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    else
                        text.setSpan(ForegroundColorSpan(colorFor("delay", 1)), 2, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                delay.setText(text, TextView.BufferType.SPANNABLE)
            } else {
                delay.setText("延时0ms")
            }

            if (pLossVal >= 0) {
                val label = "丢包${pLossVal}%"
                val end = label.length
                val text = SpannableStringBuilder(label)
                // Loss uses fixed limits instead of thresholds: 0 and 1 stay uncoloured, 2 to 4
                // get the medium colour and 5 or more the high colour, so "丢包3%" colours "3%" in
                // the medium colour.
                if (pLossVal > 1) {
                    if (pLossVal >= 5) {
                        text.setSpan(ForegroundColorSpan(colorFor("lost", 2)), 2, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    } else {
                        text.setSpan(ForegroundColorSpan(colorFor("lost", 1)), 2, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
                pLoss.setText(text, TextView.BufferType.SPANNABLE)
            } else {
                pLoss.setText("丢包0%")
            }
        }

        override fun showServerDelay(request: RuntimeRequest?, delay: TextView?) {
            if (delay == null || !ViewCompat.isAttachedToWindow(delay)) {
                return
            }
            val result = JSONObject(json)
            val delayVal = result.optInt("netWorkDelay", 0)
            val pLossVal = result.optLong("packetLossRate", 0L).toInt()
            // Only the delay part is coloured, using fixed limits of 100 and 200 ms rather than
            // cachedThreshold; loss is shown but never coloured.
            val text = SpannableStringBuilder("延时：${delayVal}ms 丢包：${pLossVal}%")
            // covers the delay digits and the "ms" suffix
            val end = delayVal.toString().length + 3 + 2
            // For 150 ms, end = 3 + 3 + 2 = 8, so the span from 3 to 8 covers "150ms" in the
            // medium colour.
            if (delayVal >= 100) {
                text.setSpan(ForegroundColorSpan(
                        if (delayVal >= 200) colorFor("delay", 2) else colorFor("delay", 1)), 3, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            delay.setText(text, TextView.BufferType.SPANNABLE)
        }

        override fun getSummary(): String {
            // If neither AcgPaaSState nor reflection yields a version, a fixed fallback version
            // string is printed; the trailing bitrateSelfAdaption is this renderer's flag, not the
            // reporter's.
            try {
                val jsonObject = JSONObject(json)
                // The version is taken from AcgPaaSState first. Otherwise the static mVersion field is
                // read by reflection and cached there, so later calls skip the reflection.
                val sdkVersion = if (AcgPaaSState.sdkVersion.isNotEmpty()) {
                    AcgPaaSState.sdkVersion
                } else {
                    try {
                        val field = ACGGamePaaSService::class.java.getDeclaredField("mVersion")
                        field.isAccessible = true
                        // For a static field the object passed to get is ignored; a null or
                        // non-String value throws, is caught and gives an empty version.
                        val version = field.get(ACGGamePaaSService::class.java) as String
                        AcgPaaSState.sdkVersion = version
                        version
                    } catch (e: Exception) {
                        e.printStackTrace()
                        ""
                    }
                }
                // Every key is read with getString, so malformed stats or a single missing key
                // throw JSONException, and the method then returns an empty summary.
                return "ali_" + (if (sdkVersion.isNotEmpty())
                    sdkVersion else "2.8.22091615") + ": bandWidth: " +
                        jsonObject.getString("bandWidth") +
                        ", minQP: " + jsonObject.getString("minQP") +
                        ", packetLossTime: " +
                        jsonObject.getString("packetLossTime") +
                        ", fps: " + jsonObject.getString("fps") +
                        ", bitrate: " + jsonObject.getString("bitrate") +
                        ", decodecTime: " +
                        jsonObject.getString("decodecTime") +
                        ", decodeFps: " + jsonObject.getString("decodeFps") +
                        ", maxQP: " + jsonObject.getString("maxQP") +
                        ", errorMsg: " + jsonObject.getString("errorMsg") +
                        ", packetLossCont: " +
                        jsonObject.getString("packetLossCont") +
                        ", netWorkDelay: " +
                        jsonObject.getString("netWorkDelay") +
                        ", packetLossRate: " +
                        jsonObject.getString("packetLossRate") +
                        ", renderFps: " +
                        jsonObject.getString("renderFps") +
                        ", realTimeAudioBitrate: " +
                        jsonObject.getString("realTimeAudioBitrate") +
                        ", realTimeVideoBitrate: " +
                        jsonObject.getString("realTimeVideoBitrate") +
                        ", avgQP: " + jsonObject.getString("avgQP") +
                        ", codecName: " +
                        jsonObject.getString("codecName") + ", bitrateSelfAdaption : $bitrateSelfAdaption"
            } catch (e: JSONException) {
                Logger.error(TAG, "parseDebug error, $e")
            }
            return ""
        }

        /**
         * Builds one flat report record from the snapshot plus device and session data; stats keys
         * that are missing become 0, and every snapshot value is read with opt so that absent keys
         * do not throw.
         */
        fun buildReportJson(): JSONObject {
            val json = JSONObject()
            try {
                // create_time and play_time are whole seconds, and play_time counts from
                // IRtcReporter.PLAY_START_TIME.
                val now = System.currentTimeMillis()
                val stats = JSONObject(this.json)
                val delay: Int = stats.optInt("netWorkDelay", 0)
                val fps: Int = stats.optInt("fps", 0)
                val kbps: Int = stats.optInt("bitrate", 0)
                val loss: Long = stats.optLong("packetLossRate", 0L)
                json.put("create_time", now / 1000)
                json.put("latency", delay)
                // The one fps value fills all three fps fields.
                json.put("fps_received", fps)
                json.put("fps_decoded", fps)
                json.put("fps_output", fps)
                json.put("navtive_network", CommonUtils.getNetworkType())
                // The value is divided by 1024 and rounded to two decimals: 1500 gives 150000 /
                // 1024 = 146.48, which rounds to 146 and becomes 1.46. The multiplication by 100
                // is done in Int before the float division.
                json.put("bitrate", (Math.round(kbps * 100 / 1024F) / 100F))
                // Computed from the owning reporter rather than from this snapshot.
                json.put("d_bitrate", BitrateCalculator.calculate(reporter))
                // region, user_id, game_code and play_id come from the info the renderer was built
                // with.
                json.put("region", info.region)
                json.put("packet_loss", loss)
                json.put("quality", "auto")
                json.put("navtive_decoder", "ali-" + info.gameSession)
                json.put("user_id", info.userId)
                json.put("game_code", info.gameCode)
                json.put("play_id", info.playId)
                json.put("platform", "android-mobile-apk")
                json.put("play_time", (now - IRtcReporter.PLAY_START_TIME) / 1000)
                // The SDK version is resolved the same way as in getSummary, and here an empty
                // result gives just "ali_".
                json.put("rtc_session", "ali_" + (if (AcgPaaSState.sdkVersion.isNotEmpty()) {
                    AcgPaaSState.sdkVersion
                } else {
                    try {
                        val field = ACGGamePaaSService::class.java.getDeclaredField("mVersion")
                        field.isAccessible = true
                        val version = field.get(ACGGamePaaSService::class.java) as String
                        AcgPaaSState.sdkVersion = version
                        version
                    } catch (e: Exception) {
                        e.printStackTrace()
                        ""
                    }
                }))
                // Both memory values are divided by 1024 * 1024 and truncated, so 3,500,000,000
                // becomes 3337.
                json.put("app_memory",
                        (DevicesUtils.getAppMemory().toDouble() / (1024 * 1024)).toInt())
                json.put("sys_memory",
                        (DevicesUtils.getTotalMemory().toDouble() / (1024 * 1024)).toInt())
                // 60 when CommonUtils.isHighFps reports true, otherwise 30.
                json.put("target_fps", if (CommonUtils.isHighFps(CGApp.getApplication())) 60 else 30)
                json.put("battery", DevicesUtils.getBatteryLevel(CGApp.getApplication()))
                json.put("app_ver", AppInfo.getVersion())
            } catch (e: Exception) {
                // keep whatever was collected before the failure
            }
            return json
        }

        /**
         * "delay" and "lost" each give the medium colour for level 1 and the high colour for any
         * other level. Any other type, null included, gives the normal delay colour whatever the
         * level.
         */
        fun colorFor(type: String?, level: Int): Int {
            return if ("delay" == type) {
                if (level == 1) {
                    CGApp.getAppResources()
                            .getColor(R.color.gaming_net_state_delay_medium_color)
                } else {
                    CGApp.getAppResources()
                            .getColor(R.color.gaming_net_state_delay_high_color)
                }
            } else if ("lost" == type) {
                if (level == 1) {
                    CGApp.getAppResources()
                            .getColor(R.color.gaming_net_state_lost_medium_color)
                } else {
                    CGApp.getAppResources()
                            .getColor(R.color.gaming_net_state_lost_high_color)
                }
            } else {
                CGApp.getAppResources()
                        .getColor(R.color.gaming_net_state_delay_normal_color)
            }
        }
    }
}
