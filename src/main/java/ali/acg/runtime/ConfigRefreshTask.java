package ali.acg.runtime;

import app.cloud.game.core.event.EventBus;
import app.cloud.game.core.event.EventBusImpl;
import app.cloud.game.core.event.EventBusProvider;
import app.cloud.game.core.gaming.view.widget.PreloadEvents;

/**
 * Stateless, so the single INSTANCE can be posted any number of times.
 */
public final class ConfigRefreshTask implements Runnable {

    @Override
    public final void run() {
        EventBus eventBus = EventBusProvider.INSTANCE;
        // Each run posts a new PreloadRequest built with false.
        PreloadEvents.PreloadRequest request = new PreloadEvents.PreloadRequest(false);
        ((EventBusImpl) eventBus).post(request);
    }

    public static final ConfigRefreshTask INSTANCE = new ConfigRefreshTask();
}
