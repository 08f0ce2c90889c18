/*
 * Contract for a cloud game runtime: its lifecycle, attaching an RtcClient session, handling
 * RuntimeRequests, stream quality, events and reporting, and factories for state, presenter, UI
 * state and settings. Methods marked @UiThread must be called on the main thread. Some members
 * carry no thread annotation, such as onStop, createPresenter, createConfig, createUiState,
 * getConfig, getEventRouter and getLogs. Two methods have default bodies: quit and getDownloader.
 */
package app.gaming.runtime;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.netease.android.cloudgame.gaming.core.IRtcReporter;
import com.netease.android.cloudgame.gaming.download.AbstractDownloader;
import com.netease.android.cloudgame.gaming.core.RuntimeRequest;

import app.gaming.runtime.session.RtcSession;
import app.gaming.config.RuntimeSettings;
import app.gaming.event.EventRouter;
import app.gaming.log.LogStore;
import rtc.client.RtcClient;
import com.netease.android.cloudgame.gaming.ws.Listener;

public interface GamingRuntime {
    @UiThread
    void onInit();

    @UiThread
    void setStatus(int state);

    @NonNull
    @UiThread
    RuntimeState createState();

    @NonNull
    Presenter createPresenter();

    @UiThread
    void attachSession(@NonNull RtcClient client);

    @UiThread
    boolean handleRequest(@NonNull RuntimeRequest request);

    @NonNull
    @UiThread
    RtcSession getSession();

    @UiThread
    void resume();

    @UiThread
    void pause();

    @UiThread
    void stop();

    void onStop();

    @UiThread
    void destroy();

    @UiThread
    void setForeground(boolean isForeground);

    @Nullable
    RuntimeSettings createConfig();

    @UiThread
    void setDisplayMode(int mode);

    @Nullable
    @UiThread
    RuntimeRequest getCurrentRequest();

    @NonNull
    UiState createUiState();

    @NonNull
    RuntimeConfig getConfig();

    EventRouter getEventRouter();

    @UiThread
    void postTask(@NonNull Runnable task);

    @UiThread
    void sendEvent(Object... event);

    @UiThread
    void report(Object... payload);

    /**
     * Supplies the RtcClient that attachSession takes.
     */
    interface SessionProvider {
        RtcClient provide();
    }

    @NonNull
    @UiThread
    IRtcReporter getRtcReporter();

    @Nullable
    LogStore<String> getLogs();

    @UiThread
    void addEventListener(@NonNull String action, @Nullable EventRouter.Listener listener);

    /** Switches the stream to the quality ("low", "middle", "high", "bluray" or "auto"; none: low). */
    @UiThread
    void setQuality(@Nullable String quality, @Nullable Listener callback);

    /** Ends the game, then runs onQuit (e.g. closing the screen). */
    @UiThread
    default void quit(@NonNull Runnable onQuit) {
        // The default does no teardown of its own. It only hands onQuit to postTask, so when
        // onQuit runs is decided by the implementation's postTask.
        postTask(onQuit);
    }

    /** The runtime's saver of game media, if it has one. */
    @Nullable
    default AbstractDownloader getDownloader() {
        // By default a runtime has no downloader.
        return null;
    }
}
