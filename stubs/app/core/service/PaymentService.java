// Stand-in for the app's payment service (no payment provider here): every "get time" flow
// ends at once unpaid, with a toast saying so.
package app.core.service;

import android.app.Activity;
import android.widget.Toast;

import androidx.annotation.Nullable;

public class PaymentService {
    /** Opens the "get play time" purchase; the stand-in answers unpaid and ends the flow. */
    public void openGetTime(Activity activity, @Nullable String source, @Nullable Runnable onFinished,
            @Nullable Runnable onCancelled) {
        Toast.makeText(activity, "支付不可用：未支付", Toast.LENGTH_SHORT).show();
        if (onFinished != null) onFinished.run();
    }
}
