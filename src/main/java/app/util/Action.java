package app.util;

/**
 * A deferred action without arguments.
 */
public interface Action {
    void call();
}
