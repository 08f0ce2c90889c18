package com.netease.android.cloudgame.commonui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * An on/off switch. A click flips it and tells the listener with fromUser true; setChecked
 * tells the listener with fromUser false, and only when the state changes.
 */
public class SwitchButton extends View {
    public interface OnSwitchChangeListener {
        void onSwitchChanged(SwitchButton button, boolean isChecked, boolean fromUser);
    }

    public boolean checked;

    @Nullable
    public OnSwitchChangeListener listener;

    public SwitchButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> change(!checked, true));
        show();
    }

    public void setChecked(boolean isChecked) {
        if (checked != isChecked) change(isChecked, false);
    }

    private void change(boolean isChecked, boolean fromUser) {
        checked = isChecked;
        show();
        if (listener != null) listener.onSwitchChanged(this, isChecked, fromUser);
    }

    private void show() {
        setBackgroundColor(checked ? 0xFF3DB36B : 0xFFB0B0B0);
    }
}
