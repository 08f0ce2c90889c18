/*
 * A frame layout that hosts the play surface and routes input two ways. Each dispatch override
 * first reports activity to the runtime config taken from the context at construction. Touches are
 * the exception: they are reported after dispatch, together with the result. The on* handlers then
 * hand the same event to the controller manager from ACGGamePaaSService, call the standard
 * handler, and return true whatever that handler returned.
 */
package com.netease.android.cloudgame.plugin.acg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.alibaba.cloudgame.ACGGamePaaSService;

import app.gaming.runtime.GamingRuntime;
import app.gaming.runtime.RuntimeConfig;

import app.plugin.util2.CommonUtils;

public final class ACGPlayView extends FrameLayout {
    /**
     * Set once in the constructor from the runtime's config; every dispatch override null-checks
     * it before use, so a null config only silences the notifications.
     */
    public RuntimeConfig inputListener;

    public ACGPlayView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
        GamingRuntime runtime = CommonUtils.getRuntimeFrom(context);
        this.inputListener = runtime.getConfig();
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent motionEvent) {
        ACGGamePaaSService.ACGControllerManager controllerManager = ACGGamePaaSService.getControllerManager();
        // The controller manager sees the event before the standard FrameLayout handling runs.
        controllerManager.defaultGenericMotionEvent(motionEvent);
        super.onGenericMotionEvent(motionEvent);
        // Returning true claims the event so it does not bubble up to the parent view.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        ACGGamePaaSService.ACGControllerManager controllerManager = ACGGamePaaSService.getControllerManager();
        controllerManager.defaultKeyDown(keyCode, keyEvent);
        super.onKeyDown(keyCode, keyEvent);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        ACGGamePaaSService.ACGControllerManager controllerManager = ACGGamePaaSService.getControllerManager();
        controllerManager.defaultKeyUp(keyCode, keyEvent);
        super.onKeyUp(keyCode, keyEvent);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        ACGGamePaaSService.ACGControllerManager controllerManager = ACGGamePaaSService.getControllerManager();
        controllerManager.defaultTouchEvent(motionEvent);
        super.onTouchEvent(motionEvent);
        // For touches, claiming ACTION_DOWN by returning true also makes this view the target for
        // the rest of the gesture.
        return true;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
        // The listener is notified before dispatch, so activity is reported even when a child view
        // consumes the event.
        RuntimeConfig runtimeConfig = this.inputListener;
        if (runtimeConfig != null) {
            runtimeConfig.notifyInput();
        }
        return super.dispatchGenericMotionEvent(motionEvent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        RuntimeConfig runtimeConfig = this.inputListener;
        if (runtimeConfig != null) {
            runtimeConfig.notifyInput();
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent keyEvent) {
        RuntimeConfig runtimeConfig = this.inputListener;
        if (runtimeConfig != null) {
            runtimeConfig.notifyInput();
        }
        return super.dispatchKeyShortcutEvent(keyEvent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        boolean handled = super.dispatchTouchEvent(motionEvent);
        RuntimeConfig runtimeConfig = this.inputListener;
        if (runtimeConfig != null) {
            // Reported after dispatch so the listener knows whether the touch was handled.
            runtimeConfig.notifyTouch(motionEvent, handled);
        }
        return handled;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent motionEvent) {
        RuntimeConfig runtimeConfig = this.inputListener;
        if (runtimeConfig != null) {
            runtimeConfig.notifyInput();
        }
        return super.dispatchTrackballEvent(motionEvent);
    }
}
