package rtc.client.render;

import org.webrtcncg.EglBase;

/** A view that draws the stream. */
public interface RenderView {
    /** Takes the shared EGL context. */
    void init(EglBase eglBase);

    void release();

    int getRenderRotateDegrees();

    void setRenderRotateDegrees(int degrees);
}
