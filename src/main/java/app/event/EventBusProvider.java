package app.event;

/** Holds the app's one event bus. */
public final class EventBusProvider {
    public static final EventBus bus = new EventBusImpl();

    private EventBusProvider() {
    }
}
