/*
 * Intent callback that starts the ready intent through the parent activity on behalf of the held
 * child activity, with the stored request code and options, so the result is routed back to that
 * child.
 */
package app.plugin.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class ChildActivityLauncher implements DynamicProxyHelper.IntentCallback {
    public final Activity activity;
    public final Activity childActivity;
    public final int requestCode;
    public final Bundle options;

    public ChildActivityLauncher(Activity activity, Activity childActivity, int requestCode, Bundle options) {
        this.activity = activity;
        this.childActivity = childActivity;
        this.requestCode = requestCode;
        this.options = options;
    }

    @Override
    public void onIntentReady(Intent intent) {
        this.activity.startActivityFromChild(this.childActivity, intent, this.requestCode, this.options);
    }
}
