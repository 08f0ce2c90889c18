package app.gaming.log;

/**
 * The default, empty log store.
 */
public class DefaultLogStore implements LogStore<String> {
}
