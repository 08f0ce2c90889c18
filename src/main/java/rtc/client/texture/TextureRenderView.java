/*
 * A TextureView with the same RenderView behaviour as the other render views: init keeps the
 * shared EglBase, release clears only that reference, and the rotation is stored and returned as
 * given. Its constructor passes the attributes and style through to TextureView so the view can be
 * inflated from a layout.
 */
package rtc.client.texture;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtcncg.EglBase;

import rtc.client.render.RenderView;

/** The stream's texture render view. */
public class TextureRenderView extends android.view.TextureView implements RenderView {
    public EglBase eglBase;
    public int rotateDegrees;

    public TextureRenderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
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
