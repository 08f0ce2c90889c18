/*
 * Builds its views in code when the dialog is created, from public fields that must be set before
 * the first show. The result is a white vertical panel holding the title, the message and a
 * right-aligned row of buttons. Texts and listeners are read only at build time. autoDismiss is
 * read on each click and cancelable on each show, so changes to those two still take effect later.
 */
package app.cloud.game.core.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's dialog: an optional title, a message and up to two buttons. A button runs its
 * listener and then closes the dialog when autoDismiss is set (the default).
 */
public class CommonDialog extends Dialog {
    public boolean cancelable = true;
    public boolean autoDismiss = true;
    public CharSequence title;
    public CharSequence message;
    public CharSequence positiveText;
    public CharSequence negativeText;
    public View.OnClickListener positiveListener;
    public View.OnClickListener negativeListener;

    public CommonDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context c = getContext();
        // 16 dp in pixels. At density 2.0 this is 32 px around the panel, with 16 px above and
        // below the message.
        int pad = (int) (16 * c.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackground(new ColorDrawable(Color.WHITE));
        if (!TextUtils.isEmpty(title)) {
            TextView t = new TextView(c);
            t.setText(title);
            t.setTextSize(18);
            t.setTextColor(Color.BLACK);
            root.addView(t);
        }
        if (!TextUtils.isEmpty(message)) {
            TextView m = new TextView(c);
            m.setText(message);
            m.setTextColor(Color.DKGRAY);
            m.setPadding(0, pad / 2, 0, pad / 2);
            root.addView(m);
        }
        LinearLayout buttons = new LinearLayout(c);
        buttons.setGravity(Gravity.END);
        // Negative goes in first, so with END gravity the positive button sits at the far right.
        addButton(buttons, negativeText, negativeListener);
        addButton(buttons, positiveText, positiveListener);
        root.addView(buttons);
        setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void addButton(LinearLayout row, CharSequence text, View.OnClickListener listener) {
        // A null or empty text means no button; with both empty, an empty row is still added.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Button b = new Button(getContext());
        b.setText(text);
        // The listener runs before the dismiss, so it still sees the dialog open.
        b.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(v);
            }
            if (autoDismiss) {
                dismiss();
            }
        });
        row.addView(b);
    }

    @Override
    public void show() {
        // Copies the field into the Dialog on every show, so a change between shows is honoured.
        setCancelable(cancelable);
        super.show();
    }
}
