package com.calbetra.agileplugin.proxy;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the proxy activity: its state and the plugin activity object it forwards to. While a
 * plugin activity is hosted, the proxy's callbacks go to it and not to Activity; the plugin side
 * then runs the system part on the proxy through the superOnXxx methods (as the uninitialised
 * path does through super), which also keep the proxy's state.
 */
public class SuperProxyActivity extends Activity {
    public static final int STATE_NONE = 0;
    public static final int STATE_CREATED = 3;
    public static final int STATE_STARTED = 4;
    public static final int STATE_RESUMED = 5;
    public static final int STATE_PAUSED = 6;
    public static final int STATE_STOPPED = 7;
    public static final int STATE_DESTROYED = 8;

    public boolean mInitSuccess = false;
    public Activity mPluginActivityObject = null;
    public Bundle mSavedInstanceState = null;
    /** The activity that is shown: this proxy, unless a plugin activity set its own proxy in initContext. */
    public Activity mRealActivity = this;
    public int mActivityState = STATE_NONE;

    public int getActivityState() {
        return mActivityState;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        superOnCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        superOnStart();
    }

    @Override
    protected void onResume() {
        superOnResume();
    }

    @Override
    protected void onPause() {
        superOnPause();
    }

    @Override
    protected void onStop() {
        superOnStop();
    }

    @Override
    protected void onDestroy() {
        superOnDestroy();
    }

    public void superOnCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivityState = STATE_CREATED;
    }

    public void superOnStart() {
        super.onStart();
        mActivityState = STATE_STARTED;
    }

    public void superOnRestart() {
        super.onRestart();
    }

    public void superOnPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    public void superOnResume() {
        super.onResume();
        mActivityState = STATE_RESUMED;
    }

    public void superOnPostResume() {
        super.onPostResume();
    }

    public void superOnPause() {
        super.onPause();
        mActivityState = STATE_PAUSED;
    }

    public void superOnStop() {
        super.onStop();
        mActivityState = STATE_STOPPED;
    }

    public void superOnDestroy() {
        super.onDestroy();
        mActivityState = STATE_DESTROYED;
    }
}
