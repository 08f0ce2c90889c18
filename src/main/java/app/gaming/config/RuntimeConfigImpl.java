package app.gaming.config;

import android.os.SystemClock;
import android.view.MotionEvent;

import app.gaming.runtime.RuntimeConfig;

/**
 * Keeps when the user last gave input (uptime ms, from creation on) while enabled; release() stops
 * the tracking. The idle check reads it.
 */
public final class RuntimeConfigImpl implements RuntimeConfig {
    public boolean enabled;
    public long lastInputTime = SystemClock.uptimeMillis();

    public RuntimeConfigImpl(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void notifyInput() {
        if (enabled) {
            lastInputTime = SystemClock.uptimeMillis();
        }
    }

    @Override
    public void notifyTouch(MotionEvent event, boolean handled) {
        notifyInput();
    }

    @Override
    public void release() {
        enabled = false;
    }
}
