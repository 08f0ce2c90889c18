/*
 * Registers subscriber objects and delivers posted events to them, by type or name.
 */
package app.event;

public interface EventBus {
    void register(Object subscriber);

    void unregister(Object subscriber);

    void post(Object event);

    void post(String name, Object event);
}
