/*
 * Stand-in for the native WebRTC library org.webrtcncg (no native code runs on this JVM):
 * plain Java with only the members the app calls.
 */
package org.webrtcncg;

import android.content.Context;

import org.webrtcncg.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        public final Context applicationContext;
        public final String fieldTrials;
        public final boolean enableInternalTracer;
        public final NativeLibraryLoader nativeLibraryLoader;
        public final String nativeLibraryName;
        public final Loggable loggable;
        public final Logging.Severity loggableSeverity;

        public InitializationOptions(Context applicationContext, String fieldTrials, boolean enableInternalTracer,
                                     NativeLibraryLoader nativeLibraryLoader, String nativeLibraryName,
                                     Loggable loggable, Logging.Severity loggableSeverity) {
            this.applicationContext = applicationContext;
            this.fieldTrials = fieldTrials;
            this.enableInternalTracer = enableInternalTracer;
            this.nativeLibraryLoader = nativeLibraryLoader;
            this.nativeLibraryName = nativeLibraryName;
            this.loggable = loggable;
            this.loggableSeverity = loggableSeverity;
        }

        public static class Builder {
            public final Context applicationContext;
            public String fieldTrials = "";
            public boolean enableInternalTracer;
            public NativeLibraryLoader nativeLibraryLoader = new NativeLibrary.DefaultLoader();
            public String nativeLibraryName = "jingle_peerconnection_so";
            public Loggable loggable;
            public Logging.Severity loggableSeverity;

            public Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }
        }
    }

    public static class Options {
        public boolean disableEncryption;
    }

    public static class Builder {
        public Options options;
        public AudioDeviceModule audioDeviceModule;
        /**
         * The stub's default audio factory factories only register a label string as a handle,
         * unlike the library, whose defaults are its built-in codec factories.
         */
        public AudioEncoderFactoryFactory audioEncoderFactoryFactory = () -> Natives.register("audio encoders");
        public AudioDecoderFactoryFactory audioDecoderFactoryFactory = () -> Natives.register("audio decoders");
        public VideoEncoderFactory videoEncoderFactory;
        public VideoDecoderFactory videoDecoderFactory;
    }

    public static volatile String fieldTrials = "";
    public static volatile boolean internalTracerInitialized;
    public static volatile boolean globalsInitialized;

    public final Options options;
    public final VideoDecoderFactory decoderFactory;
    public long nativeFactory;
    public Thread networkThread;
    public Thread workerThread;
    public Thread signalingThread;

    PeerConnectionFactory(Options options, VideoDecoderFactory decoderFactory) {
        this.options = options == null ? new Options() : options;
        this.decoderFactory = decoderFactory;
        nativeFactory = Natives.register(this);
        // Only the signaling thread is set, to the constructing thread; the library fills all
        // three thread fields from native callbacks, so the other two stay null here.
        signalingThread = Thread.currentThread();
    }

    public static void nativeInitializeAndroidGlobals() {
        globalsInitialized = true;
    }

    public static void nativeInitializeFieldTrials(String trials) {
        fieldTrials = trials == null ? "" : trials;
    }

    /**
     * Empty in this stub; the library starts its internal tracer here.
     */
    public static void nativeInitializeInternalTracer() {
    }

    /**
     * This and nativeDeleteLoggable do nothing here; the library routes native logs to the
     * injected logger.
     */
    public static void nativeInjectLoggable(JNILogging logging, int severity) {
    }

    public static void nativeDeleteLoggable() {
    }

    public static void checkInitializeHasBeenCalled() {
        if (!NativeLibrary.libraryLoaded || ContextUtils.applicationContext == null || !globalsInitialized) {
            throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
        }
    }

    public static PeerConnectionFactory nativeCreatePeerConnectionFactory(Context context, Options options, long audioDeviceModule,
                                                                         long audioEncoderFactory, long audioDecoderFactory,
                                                                         VideoEncoderFactory encoderFactory, VideoDecoderFactory decoderFactory,
                                                                         long nativeAudioProcessor, long nativeFecControllerFactory, long nativeNetworkControllerFactory,
                                                                         long nativeNetworkStatePredictorFactory, long neteqFactory) {
        return new PeerConnectionFactory(options, decoderFactory);
    }

    public static void nativeFreeFactory(long factory) {
        Natives.free(factory);
    }

    public static long nativeCreateAudioSource(long factory, MediaConstraints constraints) {
        return Natives.register(constraints);
    }

    public void checkPeerConnectionFactoryExists() {
        if (nativeFactory == 0) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        }
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        checkPeerConnectionFactoryExists();
        return new PeerConnection(this, config, observer);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkPeerConnectionFactoryExists();
        return new AudioTrack(Natives.register(source), id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        checkPeerConnectionFactoryExists();
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkPeerConnectionFactoryExists();
        // The source is ignored in this stub; the library builds the track on the source's native
        // handle.
        return new VideoTrack(id);
    }

    public void dispose() {
        checkPeerConnectionFactoryExists();
        nativeFreeFactory(nativeFactory);
        nativeFactory = 0;
    }
}
