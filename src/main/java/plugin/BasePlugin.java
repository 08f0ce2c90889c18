package plugin;

import java.util.ArrayList;
import java.util.List;

import app.cloud.game.core.plugin.ServiceLocator;

/**
 * A part of the app that is installed at start: it registers its services in the service locator
 * and removes them again when uninstalled.
 */
public abstract class BasePlugin {
    private final List<Class<?>> services = new ArrayList<>();

    public abstract void install();

    public abstract void uninstall();

    public boolean isDebug() {
        return false;
    }

    public final <T> void registerService(Class<T> type, T service) {
        ServiceLocator.register(type, service);
        synchronized (services) {
            services.add(type);
        }
    }

    /** Removes every service this plugin registered. */
    public final void cleanService() {
        synchronized (services) {
            for (Class<?> type : services) {
                ServiceLocator.unregister(type);
            }
            services.clear();
        }
    }
}
