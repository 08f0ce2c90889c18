/*
 * A small text overlay, white 10sp on half-transparent black, that starts hidden. While attached
 * it listens on the event bus. ShowEvent sets its visibility and adds it to or removes it from the
 * reporter's listeners, and each stats tick then replaces the text with the latest summary.
 */
package com.netease.android.cloudgame.gaming.view.notify;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.netease.android.cloudgame.gaming.core.IRtcReporter;

import app.event.EventBusProvider;
import app.event.EventSubscribe;
import app.gaming.runtime.GamingStatsReporter;

/**
 * The network overlay: while shown (ShowEvent(true)) it prints the stream stats summary of the
 * reporter on each stats tick.
 */
public class NotifyDialogView extends TextView implements GamingStatsReporter.StatsListener {
    /** Shows (true) or hides the network overlay. */
    public static final class ShowEvent {
        public final boolean show;

        public ShowEvent(boolean show) {
            this.show = show;
        }
    }

    @Nullable
    private final IRtcReporter reporter;

    public NotifyDialogView(@NonNull Context context, @Nullable IRtcReporter reporter) {
        super(context);
        this.reporter = reporter;
        setTextColor(0xFFFFFFFF);
        setTextSize(10);
        setBackgroundColor(0x80000000);
        setVisibility(GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBusProvider.bus.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBusProvider.bus.unregister(this);
        // Also leaves the reporter, so an overlay that is still visible stops getting stats once
        // it is off the window.
        if (reporter != null) reporter.removeListener(this);
        super.onDetachedFromWindow();
    }

    @EventSubscribe("on_net_overlay")
    public void on(ShowEvent event) {
        setVisibility(event.show ? VISIBLE : GONE);
        // Without a reporter the overlay still shows and hides, but its text is never set.
        if (reporter == null) return;
        if (event.show) {
            reporter.addListener(this);
        } else {
            reporter.removeListener(this);
        }
    }

    @Override
    public void onStats(GamingStatsReporter.StatsDisplay statsDisplay) {
        // Ticks that arrive while the overlay is hidden leave the old text in place.
        if (getVisibility() == VISIBLE) setText(statsDisplay.getSummary());
    }
}
