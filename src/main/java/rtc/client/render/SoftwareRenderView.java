/*
 * A plain View that holds the shared EglBase from init until release, which only clears the
 * reference. It also stores the rotation in degrees, which getRenderRotateDegrees returns
 * unchanged.
 */
package rtc.client.render;

import android.content.Context;

import org.webrtcncg.EglBase;


/** The stream's software render view. */
public class SoftwareRenderView extends android.view.View implements RenderView {
    public EglBase eglBase;
    public int rotateDegrees;

    public SoftwareRenderView(Context context) {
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
