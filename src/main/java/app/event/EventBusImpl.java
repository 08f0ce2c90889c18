/*
 * Keeps one flat list of subscriber methods. register fills it by reflection and unregister thins
 * it, both under the list's lock. Each post walks a copy taken under that lock, so a handler may
 * register or unregister during delivery without breaking the loop.
 */
package app.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import app.cloud.game.core.log.Logger;

/**
 * Delivers events synchronously, on the posting thread, to the @EventSubscribe methods of the
 * registered objects (a class and its superclasses are scanned).
 */
public final class EventBusImpl implements EventBus {
    private static final String TAG = "EventBus";

    private static final class Target {
        final Object owner;
        final Method method;
        final String name;

        Target(Object owner, Method method, String name) {
            this.owner = owner;
            this.method = method;
            this.name = name;
        }
    }

    private final List<Target> targets = new ArrayList<>();

    @Override
    public void register(Object subscriber) {
        synchronized (targets) {
            // An owner already in the list is skipped, so registering twice never doubles its
            // deliveries.
            for (Target t : targets) {
                if (t.owner == subscriber) {
                    return;
                }
            }
            // The scan stops before Object. Marked methods with any parameter count but one are
            // ignored.
            for (Class<?> c = subscriber.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    EventSubscribe mark = m.getAnnotation(EventSubscribe.class);
                    if (mark != null && m.getParameterTypes().length == 1) {
                        m.setAccessible(true);
                        targets.add(new Target(subscriber, m, mark.value()));
                    }
                }
            }
        }
    }

    @Override
    public void unregister(Object subscriber) {
        synchronized (targets) {
            targets.removeIf(t -> t.owner == subscriber);
        }
    }

    @Override
    public void post(Object event) {
        if (event == null) {
            return;
        }
        for (Target t : snapshot()) {
            // Matching is by declared parameter type and ignores the name, so a supertype
            // subscriber also gets subclass events. A primitive parameter never matches here, as
            // isInstance is false for primitive classes.
            if (t.method.getParameterTypes()[0].isInstance(event)) {
                invoke(t, event);
            }
        }
    }

    @Override
    public void post(String name, Object event) {
        for (Target t : snapshot()) {
            Class<?> type = t.method.getParameterTypes()[0];
            // A null event reaches only reference parameters, since null can't be passed to a
            // primitive. Otherwise a primitive parameter is matched through its wrapper; for
            // example, an int subscriber gets an Integer event.
            if (name.equals(t.name) && (event == null ? !type.isPrimitive() : box(type).isInstance(event))) {
                invoke(t, event);
            }
        }
    }

    private List<Target> snapshot() {
        synchronized (targets) {
            return new ArrayList<>(targets);
        }
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        return Object.class;
    }

    private static void invoke(Target t, Object event) {
        try {
            t.method.invoke(t.owner, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            Logger.error(TAG, "subscriber failed", t.method, cause);
        } catch (IllegalAccessException e) {
            Logger.error(TAG, "subscriber not reachable", t.method);
        }
    }
}
