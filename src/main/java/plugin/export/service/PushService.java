package plugin.export.service;

/**
 * The push channel: delivers push messages to its listeners.
 */
public interface PushService {
    void addListener(PushListener listener);

    void removeListener(PushListener listener);

    /** Asks the push channel to check that the login is still valid. */
    void checkLoginStatus();
}
