/*
 * Owns the local camera source and track of one stream. createVideoTrack builds them from the
 * factory, stopCapture disables the track, and closeCamera disposes the source and forgets both.
 * The calls are meant to run in that order; stop and close also work when no track was ever
 * created.
 */
package rtc.client.media;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.webrtcncg.EglBase;
import org.webrtcncg.PeerConnectionFactory;
import org.webrtcncg.VideoSource;
import org.webrtcncg.VideoTrack;

/** The local camera track that a send-and-receive offer asks for. */
public final class CameraController {
    public final Activity activity;
    public final EglBase eglBase;
    public final PeerConnectionFactory factory;
    public VideoSource videoSource;
    public VideoTrack videoTrack;

    public CameraController(Activity activity, EglBase eglBase, PeerConnectionFactory factory) {
        this.activity = activity;
        this.eglBase = eglBase;
        this.factory = factory;
    }

    /** Throws without the camera permission; RtcClient then goes on without a camera track. */
    public VideoTrack createVideoTrack() {
        // A null activity is treated the same as a missing permission and throws before anything
        // is created.
        if (activity == null || activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("no camera permission");
        }
        // The false argument is the factory's isScreencast flag, so the source is set up as a
        // camera source and not as a screen capture.
        videoSource = factory.createVideoSource(false);
        videoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
        videoTrack.setEnabled(true);
        return videoTrack;
    }

    public void stopCapture() {
        // A nativeTrack of 0 marks a track whose native side is already released, so setEnabled is
        // not called on it.
        if (videoTrack != null && videoTrack.nativeTrack != 0) {
            videoTrack.setEnabled(false);
        }
    }

    public void closeCamera() {
        if (videoSource != null) {
            // The source is disposed here; the track itself is only dropped by clearing the field.
            videoSource.dispose();
            videoSource = null;
        }
        videoTrack = null;
    }
}
