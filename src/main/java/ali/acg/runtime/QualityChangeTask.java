/*
 * Reapplies the quality already stored in the owner's request through setQuality with a null
 * second argument, then posts a ResolutionEvent carrying the request's quality on the app event
 * bus.
 */
package ali.acg.runtime;

import app.event.EventBusProvider;
import gaming.mobilemenu.MobileMenu;

public final class QualityChangeTask implements Runnable {

    public QualityChangeTask(AcgRuntime runtime) {
        super();
        this.owner = runtime;
    }

    @Override
    public final void run() {
        String quality = owner.request.quality;
        owner.setQuality(quality, null);
        EventBusProvider.bus.post(new MobileMenu.ResolutionEvent(owner.request.quality));
    }

    public final AcgRuntime owner;
}
