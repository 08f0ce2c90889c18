package app.gaming.log;

/**
 * A runtime's log lines of the runtime contract (GamingRuntime.getLogs).
 */
public interface LogStore<T> {
}
