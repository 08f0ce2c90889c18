/*
 * Collects the texts, listeners and flags in public fields, then create() copies them into one
 * CommonDialog that it keeps. Texts and listeners are copied only on the first successful create.
 * cancelable, autoDismiss and canceled-on-touch-outside are applied again on every create or show.
 * Resource ids are resolved through the app's resources at the time they are set, and a null
 * context is replaced by the front activity only when the dialog is made.
 */
package app.cloud.game.core.ui.dialog;

import android.content.Context;

import com.netease.android.cloudgame.application.CGApp;

/**
 * Builds a confirm dialog: a message with a positive and a negative button. Made without a
 * context, it opens over the activity in front (DialogManager.getTopActivity()).
 */
public class ConfirmDialogBuilder {
    public final Context context;
    public CharSequence title;
    public CharSequence message;
    public CharSequence positiveText;
    public CharSequence negativeText;
    public android.view.View.OnClickListener positiveListener;
    public android.view.View.OnClickListener negativeListener;
    public boolean cancelable = true;
    public boolean autoDismiss = true;
    /**
     * Stored so it can be applied to a dialog that is made later.
     */
    private boolean canceledOnTouchOutside = true;
    private CommonDialog dialog;

    public ConfirmDialogBuilder(Context context) {
        this.context = context;
    }

    public ConfirmDialogBuilder(int messageRes) {
        // The context is null, so the dialog will open over whichever activity is in front when it
        // is made.
        this(CGApp.getAppResources().getString(messageRes), null);
    }

    public ConfirmDialogBuilder(CharSequence message, Context context) {
        this.context = context;
        this.message = message;
    }

    public ConfirmDialogBuilder setMessage(int resId) {
        message = CGApp.getAppResources().getString(resId);
        return this;
    }

    public ConfirmDialogBuilder setPositiveButton(int textRes, android.view.View.OnClickListener listener) {
        positiveText = CGApp.getAppResources().getString(textRes);
        positiveListener = listener;
        return this;
    }

    public ConfirmDialogBuilder setNegativeButton(int textRes, android.view.View.OnClickListener listener) {
        negativeText = CGApp.getAppResources().getString(textRes);
        negativeListener = listener;
        return this;
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        canceledOnTouchOutside = cancel;
        // With no dialog yet, the value waits in the field until create applies it.
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(cancel);
        }
    }

    /** Makes the dialog (once); null when there is no activity to show it over. */
    public CommonDialog create() {
        if (dialog == null) {
            // When no usable activity is found, nothing is cached, so a later create or show can
            // try again.
            Context c = context != null ? context : DialogManager.getTopActivity();
            if (c == null) {
                return null;
            }
            dialog = new CommonDialog(c);
            dialog.title = title;
            dialog.message = message;
            dialog.positiveText = positiveText;
            dialog.positiveListener = positiveListener;
            dialog.negativeText = negativeText;
            dialog.negativeListener = negativeListener;
        }
        // Runs on every call, so flags changed after the first create still reach the dialog.
        dialog.cancelable = cancelable;
        dialog.autoDismiss = autoDismiss;
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        return dialog;
    }

    public CommonDialog show() {
        // A null result means nothing was shown, and the caller gets null.
        CommonDialog d = create();
        if (d != null) {
            d.show();
        }
        return d;
    }
}
