package com.netease.android.cloudgame.gaming.view.menu;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;

/**
 * Shows the stream quality in use ("low", "middle", "high", "bluray", "auto").
 */
public class MobileMenuQualityView extends TextView {
    @Nullable
    public String quality;

    public MobileMenuQualityView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setQuality(@Nullable String quality) {
        this.quality = quality;
        setText(TextUtils.isEmpty(quality) ? "auto" : quality);
    }
}
