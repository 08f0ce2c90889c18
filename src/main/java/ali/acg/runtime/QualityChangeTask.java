package ali.acg.runtime;

import app.cloud.game.core.event.EventBus;
import app.cloud.game.core.event.EventBusImpl;
import app.cloud.game.core.event.EventBusProvider;
import gaming.mobilemenu.MobileMenu;

public final class QualityChangeTask implements Runnable {

    public QualityChangeTask(AcgRuntime runtime) {
        super();
        this.owner = runtime;
    }

    /**
     * Applies owner.request.quality and then posts a ResolutionEvent with the same value.
     * owner.request must not be null.
     */
    @Override
    public final void run() {
        String quality = owner.request.quality;
        owner.setQuality(quality, null);
        EventBus eventBus = EventBusProvider.INSTANCE;
        MobileMenu.ResolutionEvent event = new MobileMenu.ResolutionEvent(owner.request.quality);
        ((EventBusImpl) eventBus).post(event);
    }

    public final AcgRuntime owner;
}
