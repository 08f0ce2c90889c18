package app.cloud.game.core.plugin;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's service registry: a part registers its service under its type (and the name of the
 * part that owns it); callers look it up by type. A concrete service class with a public no-arg
 * constructor that nobody registered is made on first use and kept.
 */
public final class ServiceLocator {
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    private ServiceLocator() {
    }

    public static <T> void register(Class<T> type, T service) {
        synchronized (SERVICES) {
            SERVICES.put(type, service);
        }
    }

    public static <T> void register(String name, Class<T> type, T service) {
        register(type, service);
    }

    public static void unregister(Class<?> type) {
        synchronized (SERVICES) {
            SERVICES.remove(type);
        }
    }

    /** The service of this type, or null when there is none. */
    public static <T> T get(Class<T> type) {
        synchronized (SERVICES) {
            Object service = SERVICES.get(type);
            if (service == null && !type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
                try {
                    Constructor<T> c = type.getConstructor();
                    service = c.newInstance();
                    SERVICES.put(type, service);
                } catch (ReflectiveOperationException ignored) {
                    // no public no-arg constructor: not made here
                }
            }
            return type.cast(service);
        }
    }

    public static <T> T getService(Class<T> type) {
        return get(type);
    }

    public static <T> T getService(String name, Class<T> type) {
        return get(type);
    }

    /** The service of this type; throws when the part named has not registered it. */
    public static <T> T requireService(String name, Class<T> type) {
        T service = get(type);
        if (service == null) {
            throw new IllegalStateException("service " + type.getName() + " of " + name + " is not registered");
        }
        return service;
    }
}
