/*
 * Keeps an on/off flag on an image view and shows it through the view's selected state.
 */
package com.netease.android.cloudgame.commonui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;

/**
 * An on/off image; the on state shows as selected.
 */
public class SwitchImageView extends ImageView {
    public boolean isOn;

    public SwitchImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsOn(boolean on) {
        // The flag and the selected state stay in step only when set through here.
        isOn = on;
        setSelected(on);
    }
}
