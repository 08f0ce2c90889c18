/*
 * Intent callback that starts the ready intent through the activity on behalf of the held
 * fragment, with the stored request code and options, so the result is delivered back to that
 * fragment.
 */
package app.plugin.start;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

public final class FragmentLauncher implements DynamicProxyHelper.IntentCallback {
    public final Activity activity;
    public final Fragment fragment;
    public final int requestCode;
    public final Bundle options;

    public FragmentLauncher(Activity activity, Fragment fragment, int requestCode, Bundle options) {
        this.activity = activity;
        this.fragment = fragment;
        this.requestCode = requestCode;
        this.options = options;
    }

    @Override
    public void onIntentReady(Intent intent) {
        this.activity.startActivityFromFragment(this.fragment, intent, this.requestCode, this.options);
    }
}
