/*
 * Runs a WebRTC session that answers a remote offer and shows the remote video on Android.
 * createView builds the render surface and EGL context. acceptOffer reads settings out of the
 * offer and queues setRemoteOffer on a single signaling thread, which rebuilds the native factory
 * through initFactory, creates the peer connection and sets the remote description. Candidates
 * from the offer wait in pendingCandidates until createAnswer drains them, and PeerObserver
 * splices local candidates into localSdp and hands the answer over once gathering completes.
 * Remote streams feed remoteVideoSink, and audio focus and speaker and microphone mute go through
 * the shared audioDeviceModule; hangUp closes the connection and release tears down views and the
 * camera, then queues native disposal.
 */
package rtc.client;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.netease.android.cloudgame.rtc.utils.CGRenderType;
import com.netease.cloudgame.rtc.R;

import rtc.client.callback.AudioErrorListener;
import rtc.client.callback.AudioStateListener;
import rtc.client.callback.PeerObserverBase;
import rtc.client.callback.RemoteVideoSink;
import rtc.client.media.AudioFocusHandler;
import rtc.client.media.CameraController;
import rtc.client.media.OfferObserverAdapter;
import rtc.client.render.OpenGlRenderView;
import rtc.client.render.RenderView;
import rtc.client.render.SoftwareRenderView;
import rtc.client.texture.TextureRenderView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.plugin.util2.CommonUtils;

import org.webrtcncg.AudioSource;
import org.webrtcncg.AudioTrack;
import org.webrtcncg.CodecVideoDecoderFactory;
import org.webrtcncg.ContextUtils;
import org.webrtcncg.DefaultVideoDecoderFactory;
import org.webrtcncg.DefaultVideoEncoderFactory;
import org.webrtcncg.EglBase;
import org.webrtcncg.IceCandidate;
import org.webrtcncg.JNILogging;
import org.webrtcncg.Loggable;
import org.webrtcncg.Logging;
import org.webrtcncg.MediaConstraints;
import org.webrtcncg.MediaStream;
import org.webrtcncg.NativeLibrary;
import org.webrtcncg.NativeLibraryLoader;
import org.webrtcncg.PeerConnection;
import org.webrtcncg.PeerConnectionFactory;
import org.webrtcncg.SessionDescription;
import org.webrtcncg.SoftwareVideoDecoderFactory;
import org.webrtcncg.SurfaceViewRenderer;
import org.webrtcncg.VideoDecoderFactory;
import org.webrtcncg.VideoTrack;
import org.webrtcncg.audio.AudioDeviceModule;
import org.webrtcncg.audio.JavaAudioDeviceModule;

import rtc.egl.EglBaseFactory;

public final class RtcClient implements RtcCallbacks {
    /**
     * Single worker thread for signaling and teardown: setRemoteOffer, closePeerConnection and
     * disposeResources are queued here, so they run one at a time in submission order. That order
     * lets release queue disposal after the close that hangUp queued.
     */
    public static final ExecutorService signalingExecutor = Executors.newSingleThreadExecutor();
    /**
     * Chosen once in the constructor; release and onAddStream cast it to RendererVideoSink and set
     * its renderer while holding the sink's own lock.
     */
    public final RemoteVideoSink remoteVideoSink;

    @Nullable
    public RenderView renderView;
    @Nullable
    public RtcCallbacks.AnswerCallback answerCallback;

    @Nullable
    public RtcCallbacks.ConnectionStateListener stateListener;

    public Application application;

    @Nullable
    public Activity activity;

    @Nullable
    public EglBase eglBase;

    @Nullable
    public PeerConnectionFactory peerConnectionFactory;
    /**
     * Rebuilt by every initFactory call; setMicrophoneMute and updateAudioFocus act on whichever
     * module is current and do nothing before the first one exists.
     */
    public volatile AudioDeviceModule audioDeviceModule;

    @Nullable
    public PeerConnection peerConnection;

    @Nullable
    public MediaConstraints offerConstraints;
    @Nullable
    public AudioSource audioSource;
    @Nullable
    public AudioTrack localAudioTrack;

    /**
     * Non-null only between setRemoteOffer and drainPendingCandidates; while it is non-null,
     * addIceCandidate queues into it instead of adding to the connection.
     */
    @Nullable
    public List<IceCandidate> pendingCandidates;

    /**
     * Replaced by each onAddStream; applyVolume sets the volume on every track in it.
     */
    @Nullable
    public List<AudioTrack> remoteAudioTracks;

    public AudioFocusHandler audioFocusHandler;

    /**
     * Width:height string such as "16:9", applied as the view's ConstraintSet dimension ratio by
     * updateAspectRatio.
     */
    public String aspectRatio;

    @Nullable
    public CameraController cameraController;

    public final PeerObserver peerObserver;
    /**
     * Local description being assembled: onIceCandidate splices candidates into it, and
     * onIceGatheringChange filters codec lines before notifyAnswer sends it.
     */
    public String localSdp = "";
    /**
     * Gain passed to each remote audio track by applyVolume.
     */
    public double volume = 1;

    public boolean renderRotated = false;

    /**
     * True once the offer has been handed to the connection; stats calls return empty results
     * while it is false, and hangUp closes the connection only when it is true.
     */
    public volatile boolean remoteDescriptionSet = false;
    public volatile boolean remoteOfferReceived = false;
    /**
     * While true, updateAudioFocus keeps the speaker muted and never requests focus.
     */
    public volatile boolean inCall = false;
    /**
     * Starts muted; kept so that initFactory applies the current choice to each newly built audio
     * device module.
     */
    public volatile boolean micMuted = true;
    /**
     * Set by acceptOffer when the offer contains sendrecv; setRemoteOffer then adds a local audio
     * track and a camera video track.
     */
    public volatile boolean sendReceive = false;

    public RtcClient() {
        // The settings flag picks one of the two sink kinds, and that choice holds for the life of
        // the client.
        remoteVideoSink = (PlayerController.settings().isDebugSink()) ? new RemoteVideoSink.DiscardingVideoSink() : new RemoteVideoSink.RendererVideoSink();
        peerObserver = new PeerObserver();
    }

    /**
     * Does nothing before the first onAddStream; each track is checked before the native call,
     * which throws if the track has already been disposed.
     */
    public final void applyVolume() {
        if (remoteAudioTracks == null)
            return;
        PlayerController.settings().log("RTCClient", "volume " + volume);
        for (AudioTrack track : remoteAudioTracks) {
            track.checkMediaStreamTrackExists();
            AudioTrack.nativeSetVolume(track.nativeTrack, volume);
        }
    }

    /**
     * Builds the render view only on the first call, but creates a new EGL base and new offer
     * constraints on every call. The implementation follows the configured render type: OpenGL,
     * texture or software, with a SurfaceViewRenderer for any other type.
     */
    @Override
    public View createView(@NonNull Activity activity, @NonNull ConstraintLayout cl) {
        application = activity.getApplication();
        audioFocusHandler = new AudioFocusHandler(activity.getApplication());
        this.activity = activity;
        if (renderView == null) {
            // Fixed id so that the constraints below and updateAspectRatio can address the view.
            int id = R.id.ncg_webrtc_video_view;
            CGRenderType renderType = PlayerController.settings().renderType;
            View renderImpl;
            if (renderType == CGRenderType.OPENGL_RENDER) {
                OpenGlRenderView openGlView = new OpenGlRenderView(cl.getContext());
                renderView = openGlView;
                renderImpl = openGlView;
            } else if (renderType == CGRenderType.TEXTURE_RENDER) {
                TextureRenderView textureView = new TextureRenderView(cl.getContext(), null, 0);
                renderView = textureView;
                renderImpl = textureView;
            } else if (renderType == CGRenderType.SOFTWARE_RENDER) {
                SoftwareRenderView softwareView = new SoftwareRenderView(cl.getContext());
                renderView = softwareView;
                renderImpl = softwareView;
            } else {
                SurfaceViewRenderer surfaceView = new SurfaceViewRenderer(cl.getContext());
                renderView = surfaceView;
                renderImpl = surfaceView;
            }
            renderImpl.setId(id);
            // Index 0 keeps the video beneath the layout's other children; the 0 by 0 size means
            // match-constraints, so the four connections below stretch it over the parent until
            // updateAspectRatio adds a ratio.
            cl.addView(renderImpl, 0, new ConstraintLayout.LayoutParams(0, 0));
            ConstraintSet cs = new ConstraintSet();
            cs.clone(cl);
            cs.connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
            cs.connect(id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
            cs.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            cs.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            cs.applyTo(cl);
            PlayerController.settings().log("render impl", renderImpl);
        }

        // This EGL context is also read by initFactory, which passes it to the encoder and
        // hardware decoder factories, and by the camera controller.
        eglBase = EglBaseFactory.create();
        renderView.init(eglBase);

        // Constraints used by createAnswer to ask the remote side for both audio and video.
        offerConstraints = new MediaConstraints();
        offerConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        offerConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));

        return (View) renderView;
    }

    /**
     * Performs the factory's global initialization step by step and then builds a new factory into
     * peerConnectionFactory; setRemoteOffer calls it for every offer. It reads rsfecEnabled and
     * disableEncryption, which acceptOffer sets from the offer before it queues setRemoteOffer.
     */
    @WorkerThread
    public final void initFactory() {
        PeerConnectionFactory.InitializationOptions.Builder builder = new PeerConnectionFactory.InitializationOptions.Builder(application);
        RtcConfig rtcConfig = PlayerController.rtcConfig();
        // Fixed trials come first, then the RSFEC trial when it is enabled, then any configured
        // extra trials appended without a separator; with RSFEC on and extra "A/Enabled/", the
        // string ends in "WebRTC-RSFEC/Enabled/A/Enabled/".
        StringBuilder fieldTrialParameter = new StringBuilder(
                "WebRTC-IntelVP8/Enabled/"
                        + "WebRTC-FlexFEC-03/Enabled/"
                        + "WebRTC-FlexFEC-03-Advertised/Enabled/");
        if (rtcConfig.rsfecEnabled) {
            fieldTrialParameter.append("WebRTC-RSFEC/Enabled/");
        }

        if (!TextUtils.isEmpty(rtcConfig.fieldTrials)) {
            fieldTrialParameter.append(rtcConfig.fieldTrials);
        }
        PlayerController.settings().log("field_trail:", fieldTrialParameter);

        builder.fieldTrials = fieldTrialParameter.toString();
        builder.enableInternalTracer = true;

        Loggable loggable = new Loggable() {
            @Override
            public void onLogMessage(String message, Logging.Severity severity, String tag) {
                PlayerController.settings().log("rtc", tag, message);
            }
        };
        // Verbose native logging only in debug mode; otherwise only errors reach the loggable.
        Logging.Severity severity = PlayerController.settings().debug ? Logging.Severity.LS_VERBOSE : Logging.Severity.LS_ERROR;
        builder.loggable = loggable;
        builder.loggableSeverity = severity;
        PeerConnectionFactory.InitializationOptions initOptions = new PeerConnectionFactory.InitializationOptions(
                builder.applicationContext, builder.fieldTrials, builder.enableInternalTracer,
                builder.nativeLibraryLoader, builder.nativeLibraryName, loggable, severity);

        // initialize context, native library, field trials and logging
        Context applicationContext = initOptions.applicationContext;
        // The application is set by createView, so createView must have run before this.
        if (applicationContext == null) {
            throw new IllegalArgumentException("Application context cannot be null for ContextUtils.initialize.");
        }
        ContextUtils.applicationContext = applicationContext;
        NativeLibraryLoader libraryLoader = initOptions.nativeLibraryLoader;
        String libraryName = initOptions.nativeLibraryName;
        // The library is loaded once per process; later offers find libraryLoaded already set and
        // only log.
        synchronized (NativeLibrary.lock) {
            if (NativeLibrary.libraryLoaded) {
                Logging.log(Logging.Severity.LS_INFO, "NativeLibrary", "Native library has already been loaded.");
            } else {
                Logging.log(Logging.Severity.LS_INFO, "NativeLibrary", "Loading native library: " + libraryName);
                NativeLibrary.libraryLoaded = libraryLoader.load(libraryName);
            }
        }
        PeerConnectionFactory.nativeInitializeAndroidGlobals();
        PeerConnectionFactory.nativeInitializeFieldTrials(initOptions.fieldTrials);
        // The tracer flag is static, so the tracer starts once however many factories get built.
        if (initOptions.enableInternalTracer && !PeerConnectionFactory.internalTracerInitialized) {
            PeerConnectionFactory.internalTracerInitialized = true;
            PeerConnectionFactory.nativeInitializeInternalTracer();
        }
        Loggable injectedLoggable = initOptions.loggable;
        if (injectedLoggable != null) {
            Logging.injectLoggable(injectedLoggable, initOptions.loggableSeverity);
            PeerConnectionFactory.nativeInjectLoggable(new JNILogging(initOptions.loggable), initOptions.loggableSeverity.ordinal());
        } else {
            Logging.log(Logging.Severity.LS_INFO, "PeerConnectionFactory",
                    "PeerConnectionFactory was initialized without an injected Loggable. Any existing Loggable will be deleted.");
            Logging.loggable = null;
            PeerConnectionFactory.nativeDeleteLoggable();
        }

        // Without an EGL base from createView, no new factory is built and peerConnectionFactory
        // keeps its previous value.
        if (eglBase == null) {
            return;
        }

        final DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(
                eglBase.getEglBaseContext(), true, false);

        final VideoDecoderFactory decoderFactory;
        // DEFAULT_RENDER uses the software decoder when the setting asks for it and the default
        // EGL-backed decoder otherwise; every other render type uses CodecVideoDecoderFactory.
        if (PlayerController.settings().renderType == CGRenderType.DEFAULT_RENDER) {
            if (PlayerController.settings().softwareDecoder) {
                decoderFactory = new SoftwareVideoDecoderFactory();
            } else {
                decoderFactory = new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());
            }
        } else {
            decoderFactory = new CodecVideoDecoderFactory(eglBase.getEglBaseContext());
        }

        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        // Encryption is off when acceptOffer found no SAVP in the offer.
        options.disableEncryption = PlayerController.rtcConfig().disableEncryption;

        JavaAudioDeviceModule.Builder audioBuilder = new JavaAudioDeviceModule.Builder(application);
        audioBuilder.i = false;
        audioBuilder.j = false;
        audioBuilder.audioRecordErrorCallback = new AudioErrorListener();
        audioBuilder.audioTrackStateCallback = new AudioStateListener();
        audioBuilder.k = true;
        audioBuilder.l = true;
        audioBuilder.e = 1;
        audioDeviceModule = audioBuilder.createAudioDeviceModule();
        // Recording stays off until setMicrophoneMute(false) starts it, and the mute state follows
        // micMuted.
        audioDeviceModule.setRecording(false);
        audioDeviceModule.setMicrophoneMute(micMuted);

        PeerConnectionFactory.Builder factoryBuilder = new PeerConnectionFactory.Builder();
        factoryBuilder.options = options;
        factoryBuilder.audioDeviceModule = audioDeviceModule;
        factoryBuilder.videoEncoderFactory = encoderFactory;
        factoryBuilder.videoDecoderFactory = decoderFactory;
        PeerConnectionFactory.checkInitializeHasBeenCalled();
        if (factoryBuilder.audioDeviceModule == null) {
            Context context = ContextUtils.applicationContext;
            factoryBuilder.audioDeviceModule = new JavaAudioDeviceModule.Builder(context).createAudioDeviceModule();
        }
        // The native factory is built from the options, the audio module and the codec factories
        // gathered above, with the native thread and extension arguments left at 0.
        peerConnectionFactory = PeerConnectionFactory.nativeCreatePeerConnectionFactory(ContextUtils.applicationContext,
                factoryBuilder.options, factoryBuilder.audioDeviceModule.getNativeAudioDeviceModule(),
                factoryBuilder.audioEncoderFactoryFactory.createNativeAudioEncoderFactory(),
                factoryBuilder.audioDecoderFactoryFactory.createNativeAudioDecoderFactory(),
                factoryBuilder.videoEncoderFactory, factoryBuilder.videoDecoderFactory, 0L, 0L, 0L, 0L, 0L);

        if (audioDeviceModule != null) {
            audioDeviceModule.release();
        }
    }

    /**
     * Runs on signalingExecutor after release. It frees the native factory directly and sets
     * nativeFactory to 0, which setRemoteOffer checks before disposing the factory again. Any
     * failure is logged, and the final log line is written either way.
     */
    @Override
    public void disposeResources() {
        try {
            if (localAudioTrack != null) {
                localAudioTrack.dispose();
                localAudioTrack = null;
            }
            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;
            }
            if (peerConnection != null) {
                peerConnection.dispose();
            }
            if (peerConnectionFactory != null) {
                PeerConnectionFactory factory = peerConnectionFactory;
                factory.checkPeerConnectionFactoryExists();
                PeerConnectionFactory.nativeFreeFactory(factory.nativeFactory);
                factory.networkThread = null;
                factory.workerThread = null;
                factory.signalingThread = null;
                factory.nativeFactory = 0L;
            }
        } catch (Throwable e) {
            Logging.e("RTCClient", "onDestroy fail", e);
        }
        Logging.log(Logging.Severity.LS_ERROR, "RTCClient", "dispose done");
    }

    /**
     * Runs on signalingExecutor, queued by acceptOffer, and builds a fresh factory and connection
     * for every offer.
     */
    @Override
    public void setRemoteOffer(String offer) {
        // disposes the previous offer's objects, also after hangUp(); after release() they are
        // disposed already
        if (peerConnectionFactory != null && peerConnectionFactory.nativeFactory != 0L) {
            if (audioSource != null) {
                audioSource.dispose();
            }
            if (peerConnection != null) {
                peerConnection.dispose();
            }
            if (peerConnectionFactory != null) {
                peerConnectionFactory.dispose();
            }
        }

        initFactory();

        // Cleared while the new connection is built, so stats requests made meanwhile return empty
        // results.
        remoteDescriptionSet = false;
        if (peerConnectionFactory == null) {
            return;
        }

        peerConnection = peerConnectionFactory.createPeerConnection(
                CommonUtils.createRtcConfiguration(
                        false), peerObserver);

        if (peerConnection == null) {
            return;
        }

        // Only for sendrecv offers: the bitrate bounds come from settings, and local audio and
        // camera video join the stream labelled ARDAMS.
        if (sendReceive) {
            // 设置码率
            peerConnection.nativeSetBitrate(PlayerController.settings().minBitrate, PlayerController.settings().startBitrate, PlayerController.settings().maxBitrate);
            List<String> mediaStreamLabels = Collections.singletonList("ARDAMS");
            String audioTrackId = "ARDAMSa0";
            PeerConnectionFactory factory = peerConnectionFactory;
            MediaConstraints audioConstraints = CommonUtils.createAudioConstraints();
            factory.checkPeerConnectionFactoryExists();
            // The audio source is created through the native call with the factory's handle, which
            // checkPeerConnectionFactoryExists has just confirmed.
            audioSource = new AudioSource(PeerConnectionFactory.nativeCreateAudioSource(factory.nativeFactory, audioConstraints));
            localAudioTrack = peerConnectionFactory.createAudioTrack(audioTrackId, audioSource);
            localAudioTrack.setEnabled(true);
            peerConnection.addTrack(localAudioTrack, mediaStreamLabels);

            // A camera failure is logged and the session goes on with only the local audio track;
            // the controller is created once and reused for later offers.
            try {
                if (cameraController == null) {
                    cameraController = new CameraController(activity, eglBase, peerConnectionFactory);
                }
                peerConnection.addTrack(cameraController.createVideoTrack(), mediaStreamLabels);
            } catch (Exception e) {
                PlayerController.settings().log("RTCClient", "CameraDevice addTrack", e);
            }
        }

        // Setting a fresh list before parsing makes addIceCandidate queue every candidate line
        // found in the offer.
        pendingCandidates = new ArrayList<>();
        // candidates from the offer are queued until the answer is created
        for (String line : offer.split("\n")) {
            if (line.contains("a=candidate")) {
                // Each candidate gets sdpMid "0", index 0 and the trimmed line, which drops the
                // trailing carriage return of CRLF lines.
                IceCandidate candidate = new IceCandidate("0", 0, line.trim());
                addIceCandidate(candidate);
            }
        }
        peerConnection.nativeSetRemoteDescription(new SetRemoteSdpObserver(this, "setRemote"), new SessionDescription(SessionDescription.Type.OFFER, offer));
        // Set as soon as the native call is issued, not when the observer reports success.
        remoteDescriptionSet = true;
    }

    /**
     * Closes without disposing; the object stays in peerConnection and is disposed by the next
     * setRemoteOffer or by disposeResources.
     */
    @Override
    public void closePeerConnection() {
        if (peerConnection != null) {
            peerConnection.nativeClose();
        }
    }

    /**
     * Order matters here: hangUp queues the close first, the sink loses its renderer before the
     * render view and EGL context are released, and disposeResources is queued last so that it
     * runs on the executor after the close.
     */
    @UiThread
    @Override
    public void release() {
        hangUp();
        // Cleared under the same lock that onAddStream holds when it sets the renderer.
        RemoteVideoSink.RendererVideoSink rendererSink = (RemoteVideoSink.RendererVideoSink) remoteVideoSink;
        synchronized (rendererSink) {
            rendererSink.renderer = null;
        }

        try {
            if (renderView != null) {
                renderView.release();
            }
            if (eglBase != null) {
                eglBase.release();
            }
        } catch (Throwable e) {
            Logging.e("RTCClient", "mEglBase release", e);
        }

        // Camera errors are caught on their own, so they cannot stop disposal from being queued.
        try {
            if (cameraController != null) {
                cameraController.stopCapture();
            }
            if (cameraController != null) {
                cameraController.closeCamera();
            }
        } catch (Throwable e) {
            Logging.e("RTCClient", "mCamera.closeCamera", e);
        }

        signalingExecutor.execute(this::disposeResources);
    }

    /**
     * needAbandon true releases focus and mutes the speaker; false requests media focus and
     * unmutes the speaker. While inCall the speaker is muted in both cases and focus is never
     * requested.
     */
    @Override
    public void updateAudioFocus(boolean needAbandon) {
        if (audioDeviceModule == null) {
            return;
        } else if (inCall) {
            audioDeviceModule.setSpeakerMute(true);

            if (needAbandon) {
                audioFocusHandler.abandonFocus();
            }

        } else {
            AudioFocusHandler focusHandler = audioFocusHandler;
            if (needAbandon) {
                focusHandler.abandonFocus();
            } else {
                try {
                    if (focusHandler.audioManager != null) {
                        int result;
                        // API 26 and later use AudioFocusRequest, which accepts a delayed gain;
                        // older versions use the stream-based request.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            AudioAttributes attributes = new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build();
                            AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                    .setAudioAttributes(attributes)
                                    .setAcceptsDelayedFocusGain(true)
                                    .setOnAudioFocusChangeListener(focusHandler.focusChangeListener, focusHandler.handler)
                                    .build();
                            result = focusHandler.audioManager.requestAudioFocus(request);
                        } else {
                            result = focusHandler.audioManager.requestAudioFocus(focusHandler.focusChangeListener,
                                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                        }
                        Logging.log(Logging.Severity.LS_INFO, AudioFocusHandler.class.getSimpleName(),
                                "is granted:" + (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED));
                    }
                } catch (Throwable e) {
                    Logging.e("AudioFocusHandler", "request", e);
                }
            }

            // Speaker mute follows needAbandon, so after a request the speaker is unmuted whether
            // focus was granted or not.
            audioDeviceModule.setSpeakerMute(needAbandon);
        }
    }

    /**
     * Runs on the caller's thread: it derives the encryption and RSFEC settings from the offer and
     * strips the RSFEC attribute, then queues setRemoteOffer, which reads those settings through
     * initFactory.
     */
    @Override
    public void acceptOffer(String offer, RtcCallbacks.AnswerCallback callback) {
        RtcConfig rtcConfig = PlayerController.rtcConfig();
        if (!TextUtils.isEmpty(offer)) {
            rtcConfig.disableEncryption = !offer.contains("SAVP");
            // An index of 0 counts as absent, the same as -1.
            int keyIndex = offer.indexOf(";support_rsfec_version=");
            if (keyIndex <= 0) {
                rtcConfig.rsfecEnabled = false;
            } else {
                // value starts right after ";support_rsfec_version="
                int valueStart = keyIndex + 23;
                int lineEnd = offer.indexOf("\r\n", valueStart);
                // without a line break after it, the value runs to the end of the offer
                int valueEnd = lineEnd < 0 ? offer.length() : lineEnd;
                // For "...;support_rsfec_version=2;x\r\n" the value stops at the semicolon and is
                // "2"; when no semicolon comes before the line end, it stops at the CRLF.
                int semicolonIndex = offer.indexOf(";", valueStart);
                if (semicolonIndex >= 0 && semicolonIndex < valueEnd) {
                    valueEnd = semicolonIndex;
                }
                // In debug mode, an attribute with no line break after it rejects the whole offer.
                if (lineEnd < 0 && PlayerController.settings().debug) {
                    throw new RuntimeException("sdp error:" + offer);
                }
                // An empty value, as in "=\r\n", disables RSFEC without parsing.
                if (valueStart == valueEnd) {
                    rtcConfig.rsfecEnabled = false;
                } else {
                    int version;
                    try {
                        version = Integer.parseInt(offer.substring(valueStart, valueEnd));
                    } catch (NumberFormatException e) {
                        rtcConfig.rsfecEnabled = false;
                        if (PlayerController.settings().debug) {
                            throw new RuntimeException(e);
                        }
                        version = 0;
                    }
                    // RSFEC is on only when the offered version equals the configured one; after a
                    // parse failure, 0 is compared instead.
                    rtcConfig.rsfecEnabled = version == rtcConfig.rsfecVersion;
                }
                // Removes the key and its value but keeps what follows, such as a semicolon or the
                // CRLF, so the attribute never reaches the native side.
                offer = offer.substring(0, keyIndex) + offer.substring(valueEnd);
            }
        }

        // Read later by setRemoteOffer on the executor to decide whether to send local audio and
        // camera video.
        sendReceive = offer.contains("sendrecv");

        // Requests audio focus and unmutes the speaker before the connection exists.
        updateAudioFocus(false);

        answerCallback = callback;
        // Effectively final copy for the lambda, since offer may have been reassigned above.
        String remoteOffer = offer;
        signalingExecutor.execute(() -> setRemoteOffer(remoteOffer));
        PlayerController.settings().log("RTCClient", "offer" + offer);
    }

    /**
     * Acts only when the render view sits directly in a ConstraintLayout. With rotation 90, "16:9"
     * becomes "9:16"; a ratio that does not split into exactly two parts is applied unchanged.
     */
    @Override
    public void updateAspectRatio() {
        if (renderView == null) {
            return;
        }

        View localView = (View) renderView;
        ViewParent parent = localView.getParent();
        if (parent instanceof ConstraintLayout) {
            ConstraintLayout cl = (ConstraintLayout) parent;
            ConstraintSet cs = new ConstraintSet();
            cs.clone(cl);
            int id = localView.getId();
            String ratio = aspectRatio;
            // swap the ratio when the render is rotated by 90 degrees
            if (!TextUtils.isEmpty(ratio) && this.renderView != null && this.renderView.getRenderRotateDegrees() == 90) {
                String[] parts = ratio.split(":");
                if (parts.length == 2) {
                    ratio = parts[1] + ":" + parts[0];
                }
            }
            cs.setDimensionRatio(id, ratio);
            cs.applyTo(cl);
        }
    }

    /**
     * Ignored when no connection exists; otherwise the candidate is queued or added depending on
     * pendingCandidates.
     */
    @WorkerThread
    public final void addIceCandidate(IceCandidate candidate) {
        if (peerConnection != null) {
            if (pendingCandidates != null) {
                pendingCandidates.add(candidate);
            } else {
                peerConnection.addIceCandidate(candidate);
            }
        }
    }

    /**
     * Setting the list to null ends queueing, so candidates that come later go straight to the
     * connection.
     */
    @WorkerThread
    public final void drainPendingCandidates() {
        if (peerConnection == null) {
            return;
        }
        if (pendingCandidates != null) {
            PlayerController.settings().log("RTCClient", "Add " + pendingCandidates.size() + " remote candidates");
            for (IceCandidate candidate : pendingCandidates) {
                peerConnection.addIceCandidate(candidate);
            }
            pendingCandidates = null;
        }
    }

    /**
     * Queued offer candidates are added before the answer is requested with offerConstraints.
     */
    public void createAnswer() {
        drainPendingCandidates();
        if (peerConnection != null) {
            peerConnection.createAnswer(new CreateAnswerObserver(this, "createAnswer"), offerConstraints);
        }
    }

    @Override
    public void getFrameStats(RtcCallbacks.FrameCallback callback) {
        // Before the remote description is set, the callback gets null at once on the calling
        // thread.
        if (peerConnection == null || !remoteDescriptionSet) {
            callback.onResult(null);
            return;
        }
        peerConnection.getStats(new OfferObserverAdapter(callback), null);
    }

    @Override
    public void getRtcStats(RtcCallbacks.StatsCallback callback) {
        if (peerConnection == null || !remoteDescriptionSet) {
            callback.onStats("null");
            return;
        }
        // The JSON is built on the stats callback thread and delivered on the UI thread.
        peerConnection.getStats(report -> {
            String value = CommonUtils.statsReportToJson(report);
            runOnUiThread(() -> callback.onStats(value));
        });
    }

    @Override
    public void getStatsReport(RtcCallbacks.StatsCallback callback) {
        if (peerConnection == null || !remoteDescriptionSet) {
            callback.onStats("null");
            return;
        }
        peerConnection.getStats(
                statsReports -> {
                    String value = CommonUtils.statsReportsToJson(statsReports);
                    runOnUiThread(() -> callback.onStats(value));
                }, null);
    }

    /**
     * Drops the action when there is no activity or it is finishing, so callbacks routed here may
     * never fire during teardown.
     */
    public final void runOnUiThread(Runnable action) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(action);
        }
    }

    /**
     * Unmuting needs the RECORD_AUDIO permission; without it nothing changes and false is
     * returned. The choice is kept in micMuted, so a module built later by initFactory starts in
     * the same state.
     */
    @Override
    public boolean setMicrophoneMute(boolean mute) {
        PlayerController.settings().log("RTCClient", "setMicrophoneMute" + mute);

        if (!mute && !CommonUtils.hasPermission(activity, Manifest.permission.RECORD_AUDIO)) {
            return false;
        }
        micMuted = mute;
        if (audioDeviceModule != null) {
            audioDeviceModule.setMicrophoneMute(mute);
            // Recording starts on an unmute; a later mute only mutes the input and leaves
            // recording running.
            if (!mute) {
                audioDeviceModule.setRecording(true);
            }

        }
        return true;
    }

    /**
     * Portrait rotates by 90 degrees; the aspect ratio is swapped only at the next
     * updateAspectRatio.
     */
    @Override
    public void setRenderRotation(boolean portrait) {
        if (renderView != null) {
            renderView.setRenderRotateDegrees(portrait ? 90 : 0);
        }
    }

    /**
     * Empty ratios and calls made before createView are ignored, and the last ratio is kept.
     */
    @Override
    public void setAspectRatio(String ratio) {
        if (renderView != null && !TextUtils.isEmpty(ratio)) {
            aspectRatio = ratio;
            updateAspectRatio();
        }
    }

    /**
     * Always gives up focus and mutes the speaker; the close is queued once per remote
     * description, because the flag is cleared before queueing.
     */
    @Override
    public void hangUp() {
        updateAudioFocus(true);
        if (!remoteDescriptionSet) {
            return;
        }
        remoteDescriptionSet = false;
        signalingExecutor.execute(this::closePeerConnection);
    }

    /**
     * Receives connection events; UI-facing updates go through runOnUiThread, while localSdp is
     * edited directly on the callback thread.
     */
    public class PeerObserver extends PeerObserverBase {

        /**
         * Reads answerCallback at call time, so a callback set by a later acceptOffer receives the
         * answer.
         */
        public void notifyAnswer() {
            Logging.log(Logging.Severity.LS_ERROR, "RTCClient", "answer:" + localSdp);
            AnswerCallback l = answerCallback;
            if (l != null) {
                l.onAnswer(localSdp);
            }

        }
        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            PlayerController.settings().log("RTCClient", "onSignalingChange：" + newState);
            // The flag updates and the image clearing on CLOSED run on the UI thread, before the
            // listener is told.
            runOnUiThread(() -> {
                if (newState == PeerConnection.SignalingState.HAVE_REMOTE_OFFER) {
                    remoteOfferReceived = true;
                } else if (newState == PeerConnection.SignalingState.CLOSED) {
                    remoteOfferReceived = false;
                    if (renderView instanceof SurfaceViewRenderer) {
                        ((SurfaceViewRenderer) renderView).clearImage();
                    }
                }

                RtcCallbacks.ConnectionStateListener l = stateListener;
                if (l == null) {
                    return;
                }
                // The listener gets the pair ("SignalingState", state name); any state not listed
                // is ignored.
                switch (newState) {
                    case STABLE:
                        l.onStateChanged("SignalingState", "STABLE");
                        break;
                    case HAVE_LOCAL_OFFER:
                        l.onStateChanged("SignalingState", "HAVE_LOCAL_OFFER");
                        break;
                    case HAVE_REMOTE_OFFER:
                        l.onStateChanged("SignalingState", "HAVE_REMOTE_OFFER");
                        break;
                    case HAVE_LOCAL_PRANSWER:
                        l.onStateChanged("SignalingState", "HAVE_LOCAL_PRANSWER");
                        break;
                    case HAVE_REMOTE_PRANSWER:
                        l.onStateChanged("SignalingState", "HAVE_REMOTE_PRANSWER");
                        break;
                    case CLOSED:
                        l.onStateChanged("SignalingState", "CLOSED");
                        break;
                    default:
                        break;
                }
            });
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            PlayerController.settings().log("RTCClient", "onIceConnectionChange：" + newState);
            runOnUiThread(() -> {
                RtcCallbacks.ConnectionStateListener l = stateListener;
                if (l == null) {
                    return;
                }
                // The listener gets the pair ("IceConnectionState", state name); any state not
                // listed is ignored.
                switch (newState) {
                    case NEW:
                        l.onStateChanged("IceConnectionState", "NEW");
                        break;
                    case CHECKING:
                        l.onStateChanged("IceConnectionState", "CHECKING");
                        break;
                    case CONNECTED:
                        l.onStateChanged("IceConnectionState", "CONNECTED");
                        break;
                    case COMPLETED:
                        l.onStateChanged("IceConnectionState", "COMPLETED");
                        break;
                    case FAILED:
                        l.onStateChanged("IceConnectionState", "FAILED");
                        break;
                    case DISCONNECTED:
                        l.onStateChanged("IceConnectionState", "DISCONNECTED");
                        break;
                    case CLOSED:
                        l.onStateChanged("IceConnectionState", "CLOSED");
                        break;
                    default:
                        break;
                }
            });
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            PlayerController.settings().log("RTCClient", "onIceGatheringChange：" + newState.name());
            // The answer is sent only at COMPLETE, so it carries every candidate that
            // onIceCandidate added.
            if (newState == PeerConnection.IceGatheringState.COMPLETE) {
                String answer = localSdp;

                // when only one of hevc/h264 is configured, drop the other codec's lines
                String codecs = PlayerController.settings().videoCodecs;
                boolean hasH265 = codecs.contains("hevc");
                boolean hasH264 = codecs.contains("h264");
                // Filtering applies only when exactly one of the two codecs is configured; with
                // only "h264", every line containing H265 or "100 nack" is dropped, and the
                // reverse applies for only "hevc".
                if (hasH265 ^ hasH264) {
                    StringBuilder builder = new StringBuilder();
                    for (String line: answer.split("\n")) {
                        if ((hasH264 || !line.contains("H264") && !line.contains("96 nack"))
                                && (hasH265 || !line.contains("H265") && !line.contains("100 nack"))) {
                            builder.append(line).append("\n");
                        }
                    }
                    answer = builder.toString();
                }

                localSdp = answer;
                runOnUiThread(this::notifyAnswer);

            }
        }

        @Override
        public void onAddStream(MediaStream stream) {
            PlayerController.settings().log("RTCClient", "onAddStream" + stream.videoTracks);
            // Audio tracks are replaced and given the current volume before the video check, so
            // audio-only streams still get it.
            remoteAudioTracks = stream.audioTracks;
            applyVolume();
            if (stream.videoTracks.isEmpty()) {
                return;
            }

            VideoTrack remoteTrack = stream.videoTracks.get(0);
            RemoteVideoSink sink = remoteVideoSink;
            if (sink == null) {
                throw new IllegalArgumentException("The VideoSink is not allowed to be null");
            }
            // The sink is wrapped and added at most once per track; the map keeps the native
            // handle for onRemoveStream.
            if (!remoteTrack.sinks.containsKey(sink)) {
                long nativeSink = VideoTrack.nativeWrapSink(sink);
                remoteTrack.sinks.put(sink, nativeSink);
                remoteTrack.checkMediaStreamTrackExists();
                VideoTrack.nativeAddSink(remoteTrack.nativeTrack, nativeSink);
            }

            // Only a SurfaceViewRenderer is set as the sink's renderer; the other render views are
            // not attached here.
            if (renderView instanceof SurfaceViewRenderer) {
                SurfaceViewRenderer renderer = (SurfaceViewRenderer) renderView;
                RemoteVideoSink.RendererVideoSink rendererSink = (RemoteVideoSink.RendererVideoSink) remoteVideoSink;
                synchronized (rendererSink) {
                    rendererSink.renderer = renderer;
                }
            }
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
            PlayerController.settings().log("RTCClient", "onRemoveStream" + stream.videoTracks);
            if (stream.videoTracks.isEmpty()) {
                return;
            }
            if (renderView instanceof SurfaceViewRenderer) {
                ((SurfaceViewRenderer) renderView).clearImage();
            }
            VideoTrack remoteTrack = stream.videoTracks.get(0);
            // Removing from the map first means a sink that was never attached is skipped;
            // otherwise it is detached and its native wrapper freed.
            Long nativeSink = remoteTrack.sinks.remove(remoteVideoSink);
            if (nativeSink != null) {
                remoteTrack.checkMediaStreamTrackExists();
                VideoTrack.nativeRemoveSink(remoteTrack.nativeTrack, nativeSink);
                VideoTrack.nativeFreeSink(nativeSink);
            }
        }

        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            PlayerController.settings().log("RTCClient", "onIceCandidate:" + candidate.sdp);
            // Inserts "a=" plus the candidate before every a=ice-ufrag line, so candidate c turns
            // "a=ice-ufrag..." into "a=c\na=ice-ufrag..."; later candidates land after earlier
            // ones, keeping arrival order.
            localSdp = localSdp.replace("a=ice-ufrag", "a=" + candidate.sdp + "\na=ice-ufrag");
        }
    }
}
