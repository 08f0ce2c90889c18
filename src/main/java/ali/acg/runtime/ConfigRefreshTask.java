package ali.acg.runtime;

import app.event.EventBus;
import app.event.EventBusImpl;
import app.event.EventBusProvider;
import app.cloud.game.core.gaming.view.widget.PreloadEvents;

/**
 * Stateless, so the single INSTANCE can be posted any number of times.
 */
public final class ConfigRefreshTask implements Runnable {

    @Override
    public final void run() {
        EventBus eventBus = EventBusProvider.bus;
        // Each run posts a new PreloadRequest built with false.
        PreloadEvents.PreloadRequest request = new PreloadEvents.PreloadRequest(false);
        ((EventBusImpl) eventBus).post(request);
    }

    public static final ConfigRefreshTask INSTANCE = new ConfigRefreshTask();
}
