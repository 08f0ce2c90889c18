/*
 * Stand-in for the cloud-game SDK's service entry (the game stream service behind it is an
 * outside service): its core, controller and interact managers answer init/prepare/start with the
 * SDK's event codes through the registered CGPaaSListeners, show a plain placeholder in the play
 * view, and send stats (2809000) computed from the stream settings, the timer's measured delay and
 * the network that Cloud sets.
 * Cloud is the game server's side, used to send what a running game would send.
 */
package com.alibaba.cloudgame;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.cloudgame.model.CGGamePrepareObj;
import com.alibaba.cloudgame.paassdk.BuildConstants;
import com.alibaba.cloudgame.plugin.CGPluginManager;
import com.alibaba.cloudgame.service.CloudGameService;
import com.alibaba.cloudgame.service.plugin_protocol.CGRemoteBusUserNotifyListener;
import com.alibaba.cloudgame.service.plugin_protocol.CGRemoteBusUserRespListener;
import com.alibaba.cloudgame.service.plugin_protocol.CGRemteBusNotifyType;
import com.alibaba.cloudgame.service.protocol.CGFrameIntervalProtocol;
import com.alibaba.cloudgame.service.protocol.CGGameCoreProtocol;
import com.alibaba.cloudgame.service.protocol.CGPaaSListener;
import com.alibaba.cloudgame.service.protocol.CGPaaSListenerProtocol;
import com.alibaba.cloudgame.service.protocol.CGTlogProtocol;

import org.json.JSONObject;

import app.plugin.core.PluginInstaller;
import app.plugin.core.PluginManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Nothing here talks to a game server. Init, prepare and start only post the SDK's event codes to
 * the listeners on the main looper. Start puts a local placeholder view into the play view. The
 * stats task derives its numbers from prepare's settings, the timer's lateness and Cloud's fields.
 * The cloud-game SDK these classes imitate instead connects to the cloud and reports on the live
 * stream.
 */
public class ACGGamePaaSService {
    public static String mVersion = BuildConstants.VERSION_NAME;
    private static final ACGUtilManager UTIL_MANAGER = new ACGUtilManager();

    public static ACGUtilManager getUtilManager() {
        return UTIL_MANAGER;
    }

    public static class ACGUtilManager {
        public String getVersion() {
            return mVersion;
        }
    }

    private static final ACGCoreManager CORE_MANAGER = new ACGCoreManager();
    private static final ACGControllerManager CONTROLLER_MANAGER = new ACGControllerManager();
    private static final ACGInteractManager INTERACT_MANAGER = new ACGInteractManager();
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    static CGPluginManager pluginManager;
    /** The id under which the SDK's lifecycle events (init, plugins) reach the listeners. */
    static final String INIT_ID = "ali";

    /** The SDK's plugin loader, once init has started it (null before). */
    public static CGPluginManager getCGPluginManager() {
        return pluginManager;
    }

    public static ACGCoreManager getCoreManager() {
        return CORE_MANAGER;
    }

    public static ACGControllerManager getControllerManager() {
        return CONTROLLER_MANAGER;
    }

    public static ACGInteractManager getInteractManager() {
        return INTERACT_MANAGER;
    }

    /** The SDK's listener service, registered on first use as CGSdkInit would. */
    static CGPaaSListenerProtocol listeners() {
        if (CloudGameService.getService(CGPaaSListenerProtocol.class) == null) {
            CloudGameService.registerService(CGPaaSListenerProtocol.class, new CGPaaSListenerManager());
        }
        return CloudGameService.getService(CGPaaSListenerProtocol.class);
    }

    public static void addListener(CGPaaSListener listener) {
        listeners().addListener(listener);
    }

    public static void removeListener(CGPaaSListener listener) {
        listeners().removeListener(listener);
    }

    /** Sends an SDK event to the listeners on the main thread, as the SDK does. */
    static void emit(final String major, final String minor, final Object data, final String level) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                listeners().onListener(INIT_ID, level, major, minor, data);
            }
        });
    }

    static void log(String module, String msg) {
        CGTlogProtocol tlog = CloudGameService.getService(CGTlogProtocol.class);
        if (tlog != null) {
            tlog.logi(module, msg, "");
        }
    }

    /** Init, prepare and start of a game; the stream shown is a placeholder. */
    public static class ACGCoreManager implements CGGameCoreProtocol {
        public String appKey;
        public CGGamePrepareObj prepared;
        public View playView;
        View placeholder;
        boolean running;
        boolean paused;
        long frameInterval;
        long lastStatsAt;

        public void init(Application application, String appKey, String appSecret) {
            this.appKey = appKey;
            CloudGameService.registerService(CGGameCoreProtocol.class, this);
            boolean ok = application != null && appKey != null && !appKey.isEmpty() && appSecret != null && !appSecret.isEmpty();
            if (ok) {
                // the SDK's own part of init (services, analytics, crash catcher): real code
                CGSdkInit.init(application, appKey, appSecret);
            }
            if (application != null) {
                pluginManager = CGPluginManager.getInstance(application, new CGPluginManager.PluginCallBack() {
                    @Override
                    public void onReady(String pluginName) {
                        PluginInstaller plugin = PluginManager.getInstance().getPlugin(pluginName);
                        log("plugin", pluginName + " loaded, package " + (plugin == null ? null : plugin.packageInfo.packageName));
                    }

                    @Override
                    public void onError(String pluginName) {
                        log("plugin", pluginName + " failed to load");
                    }
                }, INIT_ID);
                if (!pluginManager.isAllPluginReady()) {
                    pluginManager.startTimeout();
                }
            }
            log("core", "init " + (ok ? "ok" : "failed") + ", appKey " + appKey);
            emit("1", ok ? "103010" : "103030", null, ok ? "onInfo" : "onError");
        }

        public void prepare(CGGamePrepareObj obj) {
            prepared = obj;
            INTERACT_MANAGER.gameSession = obj.gameSession;
            INTERACT_MANAGER.bitrate = obj.bitrate;
            log("core", "prepare " + obj.mixGameId + ", session " + obj.gameSession);
            emit("2", "201010", null, "onInfo");
        }

        public void start(Activity activity, View view) {
            playView = view;
            if (placeholder != null && placeholder.getParent() instanceof ViewGroup) {
                ((ViewGroup) placeholder.getParent()).removeView(placeholder);
            }
            placeholder = null;
            if (view instanceof ViewGroup) {
                FrameLayout stream = new FrameLayout(view.getContext());
                stream.setBackgroundColor(Color.rgb(32, 48, 64));
                TextView label = new TextView(view.getContext());
                label.setTextColor(Color.WHITE);
                label.setText("云游戏 " + (prepared == null ? "" : prepared.mixGameId));
                stream.addView(label, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
                ((ViewGroup) view).addView(stream, 0, new FrameLayout.LayoutParams(-1, -1));
                placeholder = stream;
            }
            running = true;
            paused = false;
            lastStatsAt = SystemClock.uptimeMillis();
            MAIN.removeCallbacks(stats);
            MAIN.postDelayed(stats, 1000);
            log("core", "start");
            emit("2", "2701040", null, "onInfo");
        }

        public void stop(String gameId, String userId, String userToken) {
            running = false;
            MAIN.removeCallbacks(stats);
            MAIN.removeCallbacks(frames);
            if (placeholder != null && placeholder.getParent() instanceof ViewGroup) {
                ((ViewGroup) placeholder.getParent()).removeView(placeholder);
            }
            placeholder = null;
            log("core", "stop " + gameId);
        }

        /**
         * Resume and pause only flip the flag that the stats task reads, so fps and bitrate read 0
         * while paused; in this stub no stream is actually paused or resumed.
         */
        public void resume() {
            paused = false;
        }

        public void pause() {
            paused = true;
        }

        @Override
        public void setFrameInterval(long intervalMs) {
            frameInterval = intervalMs;
            MAIN.removeCallbacks(frames);
            if (intervalMs > 0) {
                MAIN.postDelayed(frames, intervalMs);
            }
        }

        /** Captures the play view into a bitmap for CGFrameIntervalProtocol. */
        final Runnable frames = new Runnable() {
            @Override
            public void run() {
                View view = playView;
                CGFrameIntervalProtocol target = CloudGameService.getService(CGFrameIntervalProtocol.class);
                if (running && view != null && target != null) {
                    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.RGB_565);
                    view.draw(new Canvas(bitmap));
                    target.onFrameIntervalAvailable(bitmap);
                }
                if (running && frameInterval > 0) {
                    MAIN.postDelayed(this, frameInterval);
                }
            }
        };

        /** Once a second: the stream's stats, from its settings, the measured timer delay and the network. */
        final Runnable stats = new Runnable() {
            @Override
            public void run() {
                if (!running) {
                    return;
                }
                long now = SystemClock.uptimeMillis();
                long elapsed = Math.max(1, now - lastStatsAt);
                lastStatsAt = now;
                // These figures are computed here, not measured. Fps is prepared.fps scaled down
                // by how late the timer fired: fps 60 with 1200 ms elapsed gives 60*1000/1200 =
                // 50, and the delay then becomes Cloud.networkDelay plus the 200 ms of lateness.
                int fps = paused || prepared == null ? 0 : (int) Math.min(prepared.fps, prepared.fps * 1000L / elapsed);
                int bitrate = paused ? 0 : INTERACT_MANAGER.bitrate;
                int delay = Cloud.networkDelay + (int) Math.max(0, elapsed - 1000);
                int loss = Cloud.packetLoss;
                // packets of about 1200 bytes; the encoder's QP rises as the bitrate falls and as packets get lost
                int lost = bitrate * 1000 / 8 / 1200 * loss / 100;
                int qp = Math.max(20, Math.min(51, 45 - bitrate / 200 + loss / 5));
                try {
                    JSONObject json = new JSONObject();
                    json.put("bandWidth", String.valueOf(bitrate * 2 * (100 - loss) / 100));
                    json.put("minQP", String.valueOf(qp - 8));
                    json.put("maxQP", String.valueOf(Math.min(51, qp + 8)));
                    json.put("avgQP", String.valueOf(qp));
                    json.put("packetLossTime", String.valueOf(lost > 0 ? 1 : 0));
                    json.put("packetLossCont", String.valueOf(lost));
                    json.put("packetLossRate", String.valueOf(loss));
                    json.put("fps", String.valueOf(fps));
                    json.put("decodeFps", String.valueOf(fps));
                    json.put("renderFps", String.valueOf(fps));
                    json.put("decodecTime", String.valueOf(fps == 0 ? 0 : 1000 / fps / 4));
                    json.put("bitrate", String.valueOf(bitrate));
                    json.put("realTimeVideoBitrate", String.valueOf(bitrate));
                    json.put("realTimeAudioBitrate", paused ? "0" : "64");
                    json.put("netWorkDelay", String.valueOf(delay));
                    json.put("errorMsg", "");
                    json.put("codecName", "placeholder");
                    emit("2", "2809000", json.toString().getBytes(StandardCharsets.UTF_8), "onInfo");
                } catch (Exception e) {
                    log("core", "stats " + e);
                }
                MAIN.postDelayed(this, 1000);
            }
        };
    }

    /** Input from the play view, sent to the game for the enabled kinds of input. */
    public static class ACGControllerManager {
        public final Map<String, Boolean> hidConfig = new HashMap<>();
        public int gamepadIndex;
        public int sentInputs;

        public void releaseControllerView() {
            hidConfig.clear();
        }

        public void setDefaultGamepadIndex(int index) {
            gamepadIndex = index;
        }

        public void setHidConfig(String hid, boolean enabled) {
            hidConfig.put(hid, enabled);
        }

        /**
         * Input is only counted and logged, never forwarded to a game. A kind whose hid was never
         * set, or was set to false, is dropped without being counted.
         */
        private void send(String hid, Object input) {
            if (Boolean.TRUE.equals(hidConfig.get(hid))) {
                sentInputs++;
                log("controller", "sent to the game: " + input);
            }
        }

        /** Gamepad buttons go as the physical gamepad's input, other keys as the keyboard's. */
        private static String keyHid(int keyCode) {
            return KeyEvent.isGamepadButton(keyCode) ? "physicalGamePadEnabled" : "keyboardEnable";
        }

        public void defaultGenericMotionEvent(MotionEvent event) {
            send("mouseEnable", event);
        }

        public void defaultKeyDown(int keyCode, KeyEvent event) {
            send(keyHid(keyCode), event);
        }

        public void defaultKeyUp(int keyCode, KeyEvent event) {
            send(keyHid(keyCode), event);
        }

        public void defaultTouchEvent(MotionEvent event) {
            send("touchEventEnabled", event);
        }
    }

    /** The session's settings and messages between the app and the game. */
    public static class ACGInteractManager {
        public String gameSession;
        public int bitrate;
        public com.alibaba.fastjson.JSONObject gamingConfig;
        public final List<String> toGame = new ArrayList<>();
        public CGRemoteBusUserNotifyListener remoteBusListener;

        public String getGameSession() {
            return gameSession;
        }

        public void setGamingConfig(com.alibaba.fastjson.JSONObject config) {
            gamingConfig = config;
            Integer rate = config.getInteger("bitrate");
            if (rate != null) {
                bitrate = rate;
            }
            log("interact", "gaming config " + config);
        }

        /**
         * No reconnect happens in this stub; it only logs and posts event 2201010.
         */
        public void retryConnectServer() {
            log("interact", "reconnect");
            emit("2", "2201010", null, "onInfo");
        }

        /**
         * The data is only kept in toGame and logged; nothing is transmitted in this stub.
         */
        public void sendDataToGame(byte[] data) {
            toGame.add(new String(data, StandardCharsets.UTF_8));
            log("interact", "to the game: " + new String(data, StandardCharsets.UTF_8));
        }

        public void setRemoteBusUserAuthorizate(CGRemoteBusUserNotifyListener listener) {
            remoteBusListener = listener;
        }

        /**
         * This method has an empty body in this stub, so permission results are ignored.
         */
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        }
    }

    /** Saves the game's picture (the play view) as a PNG in the app's pictures folder. */
    static boolean savePicture() {
        View view = CORE_MANAGER.playView;
        if (view == null) {
            return false;
        }
        java.io.File dir = view.getContext().getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(dir, "screenshot-" + System.currentTimeMillis() + ".png"))) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            log("interact", "save picture " + e);
            return false;
        }
    }

    /** The game server's side: what a running game sends to the app. */
    public static final class Cloud {
        /** The user's answer to the last remote request: null while unanswered. */
        public static volatile Boolean lastAnswer;
        /** The network between the game server and the app: added delay (ms) and packet loss (%). */
        static volatile int networkDelay;
        static volatile int packetLoss;

        private Cloud() {
        }

        /**
         * One of the above by text, for a run's command line: "disconnect", "notify:TYPE_SAVE_PIC"
         * (a CGRemteBusNotifyType name), "message:{json}" or "net:DELAY_MS,LOSS_PERCENT".
         */
        public static void run(String command) {
            if (command.startsWith("net:")) {
                String[] network = command.substring("net:".length()).split(",");
                network(Integer.parseInt(network[0].trim()), Integer.parseInt(network[1].trim()));
            } else if (command.startsWith("message:")) {
                sendToApp(command.substring("message:".length()));
            } else if (command.startsWith("notify:")) {
                notifyUser(CGRemteBusNotifyType.valueOf(command.substring("notify:".length())), "");
            } else if (command.equals("disconnect")) {
                disconnect();
            }
        }

        /** From now on the stream's stats carry this network's delay and loss. */
        public static void network(int delayMs, int lossPercent) {
            networkDelay = delayMs;
            packetLoss = lossPercent;
            log("core", "network: delay " + delayMs + " ms, loss " + lossPercent + "%");
        }

        /** A custom message of the game (event 403010). */
        public static void sendToApp(String message) {
            emit("4", "403010", message.getBytes(StandardCharsets.UTF_8), "onInfo");
        }

        /** The connection to the game server dropped (event 2201012). */
        public static void disconnect() {
            emit("2", "2201012", null, "onWarning");
        }

        /** A request or result of the game for the user (camera, screenshot save). */
        public static void notifyUser(final CGRemteBusNotifyType type, final String msg) {
            lastAnswer = null;
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    CGRemoteBusUserNotifyListener listener = INTERACT_MANAGER.remoteBusListener;
                    if (listener != null) {
                        listener.onUserNotify(type, msg, new CGRemoteBusUserRespListener() {
                            @Override
                            public void onUserGranted() {
                                lastAnswer = true;
                                if (type == CGRemteBusNotifyType.TYPE_SAVE_PIC) {
                                    notifyUser(savePicture() ? CGRemteBusNotifyType.TYPE_SAVE_PIC_SUCCESS
                                            : CGRemteBusNotifyType.TYPE_SAVE_PIC_FAILED, msg);
                                }
                            }

                            @Override
                            public void onUserRefused() {
                                lastAnswer = false;
                            }
                        });
                    }
                }
            });
        }
    }
}
