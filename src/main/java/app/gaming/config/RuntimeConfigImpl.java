package app.gaming.config;

import android.os.SystemClock;
import android.view.MotionEvent;

import app.gaming.runtime.RuntimeConfig;

/**
 * Keeps when the user last gave input (uptime ms) while enabled; release() stops the tracking.
 */
public final class RuntimeConfigImpl implements RuntimeConfig {
    public boolean enabled;
    public long lastInputTime;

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
