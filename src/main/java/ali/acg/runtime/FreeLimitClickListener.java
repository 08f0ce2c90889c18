/*
 * OK-button handler of the free-game-limit dialog that finishes the runtime's activity.
 */
package ali.acg.runtime;

import android.app.Activity;
import android.view.View;

public final class FreeLimitClickListener implements View.OnClickListener {

    public FreeLimitClickListener(FreeGameLimitCallback holder) {
        super();
        this.holder = holder;
    }

    @Override
    public final void onClick(View it) {
        // The activity is read when the posted task runs, not at click time, and is skipped if it
        // has become null by then.
        holder.owner.postTask(new Runnable() {
            @Override
            public final void run() {
                Activity activity = FreeLimitClickListener.this.holder.owner.activity;
                if (activity != null) {
                    activity.finish();
                }
            }
        });
    }

    public final FreeGameLimitCallback holder;

}
