/*
 * Stateless Runnable that posts a PreloadRequest built with false on the app event bus each time
 * it runs, so the single INSTANCE can be reused.
 */
package ali.acg.runtime;

import app.event.EventBusProvider;
import app.cloud.game.core.gaming.view.widget.PreloadEvents;

public final class ConfigRefreshTask implements Runnable {

    @Override
    public final void run() {
        EventBusProvider.bus.post(new PreloadEvents.PreloadRequest(false));
    }

    public static final ConfigRefreshTask INSTANCE = new ConfigRefreshTask();
}
