package app.gaming.runtime;

import android.view.View;

/** The cancel button of a gaming dialog: the dialog closes itself, nothing else happens. */
public final class CancelClickListener implements View.OnClickListener {
    public static final CancelClickListener INSTANCE = new CancelClickListener();

    @Override
    public void onClick(View v) {
    }
}
