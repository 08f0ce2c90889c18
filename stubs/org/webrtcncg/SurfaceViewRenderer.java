/*
 * Stand-in for the native WebRTC library org.webrtcncg (no native code runs on this JVM):
 * plain Java with only the members the app calls.
 */
package org.webrtcncg;

import android.content.Context;
import android.view.SurfaceView;

import rtc.client.render.RenderView;

/** Counts the frames it is handed and keeps the last frame size (the stand-in draws nothing). */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink, RenderView {
    public EglBase eglBase;
    public int rotateDegrees;
    public boolean pictureInPicture;
    public volatile long framesRendered;
    public volatile int frameWidth;
    public volatile int frameHeight;

    public SurfaceViewRenderer(Context context) {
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

    public void clearImage() {
        frameWidth = 0;
        frameHeight = 0;
    }

    public void setPictureInPicture(boolean pictureInPicture) {
        this.pictureInPicture = pictureInPicture;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (eglBase == null) {
            return;
        }
        frameWidth = frame.getRotatedWidth();
        frameHeight = frame.getRotatedHeight();
        framesRendered++;
    }
}
