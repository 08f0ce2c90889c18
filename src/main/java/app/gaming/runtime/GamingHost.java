package app.gaming.runtime;

import androidx.annotation.Nullable;

import app.gaming.event.EventRouter;

/** What the game screen's buttons act on: the router of its runtime's actions. */
public class GamingHost {
    @Nullable
    public EventRouter eventRouter;

    public GamingHost(@Nullable EventRouter eventRouter) {
        this.eventRouter = eventRouter;
    }
}
