package plugin.export.service;

/**
 * The service that registers this device with the push channel.
 */
public interface PushRegistration {
}
