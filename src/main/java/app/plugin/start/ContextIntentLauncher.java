/*
 * Intent callback that starts the ready intent from a plain context.
 */
package app.plugin.start;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class ContextIntentLauncher implements DynamicProxyHelper.IntentCallback {
    public final Bundle options;
    public final Context context;

    public ContextIntentLauncher(Bundle options, Context context) {
        this.options = options;
        this.context = context;
    }

    @Override
    public void onIntentReady(Intent intent) {
        // The options overload is used only when options exist; with null options the one-argument
        // startActivity is called.
        if (this.options != null) {
            this.context.startActivity(intent, this.options);
        } else {
            this.context.startActivity(intent);
        }
    }
}
