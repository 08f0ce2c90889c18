package app.gaming.runtime;

/**
 * The game screen's UI state of the runtime contract (GamingRuntime.createUiState).
 */
public interface UiState {
    final class DefaultUiState implements UiState {
    }
}
