/*
 * A GLSurfaceView that keeps the shared EglBase from init until release and stores a rotation
 * angle for its callers. The EglBase stays with whoever created it; release only clears this
 * view's reference.
 */
package rtc.client.render;

import android.content.Context;

import org.webrtcncg.EglBase;


/** The stream's OpenGL render view. */
public class OpenGlRenderView extends android.opengl.GLSurfaceView implements RenderView {
    public EglBase eglBase;
    public int rotateDegrees;

    public OpenGlRenderView(Context context) {
        super(context);
    }

    @Override
    public void init(EglBase eglBase) {
        this.eglBase = eglBase;
    }

    @Override
    public void release() {
        eglBase = null;
    }

    @Override
    public int getRenderRotateDegrees() {
        return rotateDegrees;
    }

    @Override
    public void setRenderRotateDegrees(int degrees) {
        rotateDegrees = degrees;
    }
}
