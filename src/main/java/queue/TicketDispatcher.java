package queue;

import android.content.Context;

import com.netease.android.cloud.push.data.DataTicket;

import app.cloud.game.core.plugin.ServiceLocator;
import app.event.EventBusProvider;
import plugin.account.impl.TicketStore;

/**
 * Hands a pushed queue ticket on: kept in the account's TicketStore and posted on the event bus
 * for the part that waits in the queue.
 */
public final class TicketDispatcher {
    private TicketDispatcher() {
    }

    public static void dispatch(Context context, DataTicket ticket) {
        TicketStore store = ServiceLocator.getService(TicketStore.class);
        if (store != null) {
            store.save(ticket);
        }
        EventBusProvider.bus.post(ticket);
    }
}
