package app.gaming.config;

/**
 * The default runtime settings.
 */
public class DefaultSettings implements RuntimeSettings {
}
