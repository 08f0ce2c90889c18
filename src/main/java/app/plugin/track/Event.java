/*
 * Factory that returns a new, empty Event; it does not store its arguments.
 */
package app.plugin.track;

public class Event {

    public static Event create(String name, int kind, Object host) {
        return new Event();
    }

}
