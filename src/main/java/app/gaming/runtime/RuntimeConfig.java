package app.gaming.runtime;

import android.view.MotionEvent;

/**
 * The running game's input settings: the play view tells it each input it dispatches.
 */
public interface RuntimeConfig {
    void notifyInput();

    void notifyTouch(MotionEvent event, boolean handled);

    void release();
}
