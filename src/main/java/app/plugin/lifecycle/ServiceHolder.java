/*
 * Keeps one lazily created, empty Service2 object under the class lock. clear drops it so the next
 * getInstance builds a fresh one.
 */
package app.plugin.lifecycle;

public class ServiceHolder {

    public static Service2 instance;

    public interface Service2 {
    }

    public synchronized static Service2 getInstance() {
        if (instance == null) {
            instance = new Service2() {
            };
        }
        return instance;
    }

    public synchronized static void clear() {
        instance = null;
    }
}
