/*
 * Turns PaaS SDK events into a one-shot readiness result. Only minor codes 103010 and 103030 are
 * acted on: they set the shared AcgPaaSState.isPaaSReady flag, notify the optional result
 * callback, and unregister the listener that delivered the event.
 */
package ali.acg.runtime;

import app.cloud.game.core.log.Logger;

/**
 * AcgPaaS事件回调
 */
public final class AcgPaaSEventHandler implements AcgPaaSState.PaaSEventCallback {

    public AcgPaaSEventHandler(AcgPaaSState.PaaSResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    public final AcgPaaSState.PaaSResultCallback resultCallback;

    @Override
    public void onPaaSEvent(
            int errorMajorCode,
            int errorMinorCode,
            String eventData,
            String eventMsg,
            AcgPaaSState.PaaSEventListener listener) {
        Logger.info(
                "AliCG-ACGManager",
                "onAcgPaaS ",
                errorMajorCode,
                errorMinorCode,
                eventData,
                eventMsg
        );
        switch (errorMinorCode) {
            // 103010 为成功，103030 为失败
            case 103010:
            case 103030: {
                // The flag is stored before onResult runs, so the callback and any later reader of
                // isPaaSReady see the same value.
                AcgPaaSState.isPaaSReady = errorMinorCode == 103010;

                if (resultCallback != null) {
                    resultCallback.onResult(AcgPaaSState.isPaaSReady, errorMinorCode);
                }
                listener.unregister();
                break;
            }
            default:
        }
    }
}
