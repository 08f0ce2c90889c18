package plugin.export.service;

/**
 * The service that holds the logged-in state for observers.
 */
public interface LoginState {
}
