package plugin.export.service;

/**
 * Told of each push message (with its command) and of the push connection's state.
 */
public interface PushListener {
    void onPushMessage(Object msg, String cmd);

    void onPushConnected();

    void onPushDisconnected();
}
