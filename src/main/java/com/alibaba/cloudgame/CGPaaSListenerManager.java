/*
 * Keeps a list of CGPaaSListener callbacks and fans each event out to every registered listener,
 * in the order they were added. The list is public and getListeners returns it directly, so
 * callers share and can change the same instance. Nothing is synchronized, and listeners must not
 * add or remove entries during onListener, because the for-each iterator over an ArrayList would
 * then throw ConcurrentModificationException.
 */
package com.alibaba.cloudgame;

import com.alibaba.cloudgame.service.protocol.CGPaaSListener;
import com.alibaba.cloudgame.service.protocol.CGPaaSListenerProtocol;

import java.util.ArrayList;
import java.util.List;

public class CGPaaSListenerManager implements CGPaaSListenerProtocol{

    public List<CGPaaSListener> listeners = new ArrayList<>();
    public static final String TAG = "CGPaaSListenerManager";

    /**
     * Duplicates are found with equals. Adding a listener that is already present returns true
     * without adding a second entry.
     */
    @Override
    public boolean addListener(CGPaaSListener paaSListener) {
        if (listeners == null || paaSListener == null) {
            return false;
        }

        if (listeners.contains(paaSListener)) {
            return true;
        }

        listeners.add(paaSListener);

        return true;
    }

    /**
     * Returns false only for a null argument. Removing a listener that was never added still
     * returns true.
     */
    @Override
    public boolean removeListener(CGPaaSListener paaSListener) {
        if (listeners == null || paaSListener == null) {
            return false;
        }

        if (listeners.contains(paaSListener)) {
            listeners.remove(paaSListener);
        }
        return true;
    }

    @Override
    public List<CGPaaSListener> getListeners() {
        return listeners;
    }

    @Override
    public void onListener(String tag, String recordId, String tab, String action, Object object) {
        if (listeners == null || listeners.size() <= 0) {
            return;
        }
        //回调给所有监听者
        for (CGPaaSListener paaSListener : listeners) {
            // recordId moves from second to last position in the callback's argument list.
            paaSListener.onGameEvent(tag, tab, action, object, recordId);
        }
    }

    /**
     * Leaves the listener list as it is.
     */
    @Override
    public void clearData() {

    }
}
