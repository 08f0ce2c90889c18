/*
 * Abstract base that gives GamingRuntime default bodies for part of its methods, so a subclass
 * implements only the rest, such as handleRequest, resume, stop, destroy, postTask and setQuality.
 * Callbacks and events are ignored, and getEventRouter gives null. Each factory or getter that
 * returns an object builds a new one on every call, so nothing is cached or shared between
 * callers.
 */
package app.gaming.runtime;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.gaming.runtime.session.RtcSession;
import app.gaming.config.DefaultSettings;
import app.gaming.config.RuntimeSettings;
import app.gaming.event.EventRouter;
import app.gaming.log.DefaultLogStore;
import app.gaming.log.LogStore;
import rtc.client.RtcClient;

public abstract class BaseGamingRuntime implements GamingRuntime {
    @Override
    public void sendEvent(Object... extra) {
    }

    @Override
    public void report(Object... payload) {
    }

    @Nullable
    @Override
    public LogStore<String> getLogs() {
        // Each call returns a new, separate DefaultLogStore, so entries added through one returned
        // store are not seen through the next.
        return new DefaultLogStore();
    }

    @Override
    public void onInit() {
    }

    @Override
    public void attachSession(@NonNull RtcClient client) {
    }

    @Override
    public EventRouter getEventRouter() {
        // No router by default; callers of this method must handle null.
        return null;
    }

    @Override
    @NonNull
    public RtcSession getSession() {
        // Not cached: two calls give two different RtcSession objects.
        return new RtcSession();
    }

    @Nullable
    @Override
    public RuntimeSettings createConfig() {
        return new DefaultSettings();
    }

    @Override
    public void setStatus(int status) {
    }

    @Override
    public void pause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void setForeground(boolean isForeground) {
    }

    @NonNull
    @Override
    public Presenter createPresenter() {
        return new Presenter();
    }

    @NonNull
    @Override
    public RuntimeState createState() {
        return new RuntimeState();
    }

    @NonNull
    @Override
    public UiState createUiState() {
        return new UiState.DefaultUiState();
    }

    @Override
    public void addEventListener(@NonNull String action, @Nullable EventRouter.Listener listener) {
    }

}
