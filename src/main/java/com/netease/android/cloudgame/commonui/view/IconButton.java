package com.netease.android.cloudgame.commonui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;

/**
 * A text button with an optional icon to the left of its text.
 */
public class IconButton extends TextView {
    public IconButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the drawable resource as the icon; null removes it. */
    public void setIcon(@Nullable Integer drawableRes) {
        setCompoundDrawablesWithIntrinsicBounds(drawableRes == null ? 0 : drawableRes, 0, 0, 0);
    }
}
