/*
 * Process-wide state for the PaaS SDK: SDK version and app key strings, the volatile isPaaSReady
 * flag and one shared frame forwarder. PaaSEventListener is the object registered with the SDK. It
 * parses the string codes to ints, turns the raw event data into text, and passes them, along with
 * itself, to a PaaSEventCallback. That callback can then call unregister once it has its answer.
 */
package ali.acg.runtime;

import android.graphics.Bitmap;

import com.alibaba.cloudgame.ACGGamePaaSService;
import com.alibaba.cloudgame.service.protocol.CGFrameIntervalProtocol;
import com.alibaba.cloudgame.service.protocol.CGPaaSListener;

import app.cloud.game.core.log.Logger;

import kotlin.text.Charsets;

public final class AcgPaaSState {

    public static final AcgPaaSState INSTANCE = new AcgPaaSState();

    public static String sdkVersion = "";

    public static String appKey;

    public interface PaaSResultCallback {

        /**
         * PaaS 调度结果回调
         */
        void onResult(boolean success, int code);
    }

    public static final class PaaSEventListener implements CGPaaSListener {

        public PaaSEventListener(PaaSEventCallback callback) {
            this.callback = callback;
        }

        public PaaSEventCallback callback;

        @Override
        public void onGameEvent(
                String bizType,
                String errorMajorCode,
                String errorMinorCode,
                Object errorData,
                String eventMsg) {
            if (errorMajorCode == null || errorMinorCode == null) {
                return;
            }

            PaaSEventCallback eventCallback = callback;
            if (eventCallback != null) {
                // Both codes must be decimal integer strings; a NumberFormatException from
                // parseInt is not caught here and leaves onGameEvent.
                int major = Integer.parseInt(errorMajorCode);
                int minor = Integer.parseInt(errorMinorCode);
                String eventData;
                try {
                    // byte[] data is decoded as UTF-8 and anything else goes through
                    // String.valueOf, so null data becomes the text "null".
                    if (errorData instanceof byte[]) {
                        eventData = new String((byte[]) errorData, Charsets.UTF_8);
                    } else {
                        eventData = String.valueOf(errorData);
                    }
                } catch (Exception e) {
                    eventData = String.valueOf(errorData);
                    Logger.logException("AliCG-ACGRuntime", e);
                }
                eventCallback.onPaaSEvent(major, minor, eventData, eventMsg, this);
            }
        }

        public final void unregister() {
            ACGGamePaaSService.removeListener(this);
            // Once callback is cleared, an event that still arrives is dropped by the null check
            // in onGameEvent.
            callback = null;
        }
    }

    public interface PaaSEventCallback {

        void onPaaSEvent(
                int errorMajorCode,
                int errorMinorCode,
                String eventData,
                String eventMsg,
                PaaSEventListener listener);
    }

    /**
     * 帧监听转接器
     */
    public static final class FrameIntervalForwarder implements CGFrameIntervalProtocol {

        public CGFrameIntervalProtocol delegate;

        @Override
        public void onFrameIntervalAvailable(Bitmap bitmap) {
            // Reading delegate once into a local means a switch to null between the check and the
            // call cannot throw.
            CGFrameIntervalProtocol target = delegate;
            if (target != null) {
                target.onFrameIntervalAvailable(bitmap);
            }
        }
    }

    public static FrameIntervalForwarder frameListener = new FrameIntervalForwarder();

    /**
     * Marked volatile so that a value set by AcgPaaSEventHandler on one thread is seen by readers
     * on other threads.
     */
    public static volatile boolean isPaaSReady = false;

}
