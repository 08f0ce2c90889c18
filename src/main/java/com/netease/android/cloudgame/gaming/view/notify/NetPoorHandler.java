package com.netease.android.cloudgame.gaming.view.notify;

/** The poor-network notice of the game screen. */
public final class NetPoorHandler {
    private NetPoorHandler() {
    }

    /** Posted on the event bus when the network has been poor; onShown runs once it is shown. */
    public static final class NetPoorEvent {
        public final Runnable onShown;

        public NetPoorEvent(Runnable onShown) {
            this.onShown = onShown;
        }
    }
}
