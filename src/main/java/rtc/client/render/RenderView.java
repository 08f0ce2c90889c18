package rtc.client.render;

import org.webrtcncg.EglBase;

/** A view that draws the stream. */
public interface RenderView {
    /** init with the shared EGL context */
    void c(EglBase eglBase);

    void release();

    int getRenderRotateDegrees();

    void setRenderRotateDegrees(int degrees);
}
