package rtc.egl;

import org.webrtcncg.EglBase;

/** The EGL context the render views and the video codecs share. */
public final class EglBaseFactory {
    private EglBaseFactory() {
    }

    public static EglBase create() {
        return EglBase.create();
    }
}
