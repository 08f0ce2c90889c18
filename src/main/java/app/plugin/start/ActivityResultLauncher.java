/*
 * Intent callback that, once the proxy intent is ready, starts it from the held activity for a
 * result, passing the stored request code and options, so the result returns to that activity.
 */
package app.plugin.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class ActivityResultLauncher implements DynamicProxyHelper.IntentCallback {
    public final Activity activity;
    public final int requestCode;
    public final Bundle options;

    public ActivityResultLauncher(Activity activity, int requestCode, Bundle options) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.options = options;
    }

    @Override
    public void onIntentReady(Intent intent) {
        this.activity.startActivityForResult(intent, this.requestCode, this.options);
    }
}
