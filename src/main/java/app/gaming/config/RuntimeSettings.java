package app.gaming.config;

/**
 * A runtime's settings of the runtime contract (GamingRuntime.createConfig).
 */
public interface RuntimeSettings {
}
