/*
 * Shows a fixed FAQ text in a padded, scrolling screen built in code without a layout file;
 * start() launches it from any context.
 */
package com.netease.android.cloudgame.gaming.faq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.netease.android.cloudgame.gaming.R;

/**
 * The questions players ask most while in a game.
 */
public class FaqActivity extends Activity {
    public static void start(Context context) {
        Intent intent = new Intent(context, FaqActivity.class);
        // A context that is not an Activity has no task to start into, so NEW_TASK is needed
        // there.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.gaming_menu_faq);
        TextView text = new TextView(this);
        // Converts 16dp to pixels: at density 2.0 the padding is 32 px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.setText(R.string.gaming_faq_text);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
