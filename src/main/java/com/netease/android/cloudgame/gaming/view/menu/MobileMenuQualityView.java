package com.netease.android.cloudgame.gaming.view.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.netease.android.cloudgame.gaming.R;
import com.netease.android.cloudgame.gaming.core.RuntimeRequest;

import java.util.Arrays;
import java.util.List;

import app.event.EventBusProvider;
import app.gaming.runtime.GamingRuntime;
import app.plugin.util2.CommonUtils;
import gaming.mobilemenu.MobileMenu;

/**
 * The menu's quality picker: shows the stream quality in use, and a click switches the runtime to
 * the next one, posting a ResolutionEvent once the switch is done.
 */
public class MobileMenuQualityView extends TextView {
    /** The qualities TicketResponse.getBitrateForQuality knows; any other (none too) plays as "low". */
    static final List<String> QUALITIES = Arrays.asList("low", "middle", "high", "bluray", "auto");

    @Nullable
    public String quality;

    public MobileMenuQualityView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> switchToNext());
    }

    public void setQuality(@Nullable String quality) {
        this.quality = QUALITIES.contains(quality) ? quality : QUALITIES.get(0);
        setText(getResources().getStringArray(R.array.gaming_quality_names)[QUALITIES.indexOf(this.quality)]);
    }

    void switchToNext() {
        GamingRuntime runtime = CommonUtils.getRuntimeFrom(getContext());
        if (runtime == null) {
            return;
        }
        String next = QUALITIES.get((Math.max(0, QUALITIES.indexOf(quality)) + 1) % QUALITIES.size());
        runtime.setQuality(next, result -> {
            // the request keeps the quality in use, so that a restart of the stream applies it again
            RuntimeRequest request = runtime.getCurrentRequest();
            if (request != null) {
                request.quality = next;
            }
            EventBusProvider.bus.post(new MobileMenu.ResolutionEvent(next));
        });
    }
}
