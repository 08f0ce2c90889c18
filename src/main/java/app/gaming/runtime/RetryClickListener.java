/*
 * Click listener that asks the owner's event router to retry, passing true; nothing happens when
 * the router is null.
 */
package app.gaming.runtime;

import android.view.View;

import app.gaming.event.EventRouter;

public final class RetryClickListener implements View.OnClickListener {
    public RetryClickListener(GamingHost owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // The router is read at click time, so a router set on the owner after construction is
        // used.
        EventRouter router = this.owner.eventRouter;
        if (router != null) {
            router.retry(true);
        }
    }

    public final GamingHost owner;
}
