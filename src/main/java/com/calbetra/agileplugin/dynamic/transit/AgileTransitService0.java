package com.calbetra.agileplugin.dynamic.transit;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service name reported for a plugin service start that waits for its plugin to load
 * (DynamicProxyHelper.startService); it does no work of its own.
 */
public class AgileTransitService0 extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
