/*
 * Holds one WebView that fills the layer, reached through get(). A page loaded before init runs
 * without JavaScript or DOM storage and posts no LoadHtmlEvent, because init enables both settings
 * and sets the client that posts the event.
 */
package com.netease.android.cloudgame.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.event.EventBusProvider;
import gaming.mobilemenu.MobileMenu;

/**
 * A web page layer over the game. When a page has loaded it posts MobileMenu.LoadHtmlEvent.
 */
public class NWebView extends FrameLayout {
    private final Web web;

    public NWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        web = new Web(new WebView(context));
        addView(web.view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @NonNull
    public Web get() {
        return web;
    }

    /** The page inside the layer. */
    public static final class Web {
        public final WebView view;

        Web(WebView view) {
            this.view = view;
        }

        @SuppressLint("SetJavaScriptEnabled")
        public void init() {
            view.getSettings().setJavaScriptEnabled(true);
            view.getSettings().setDomStorageEnabled(true);
            // Posts the event each time the WebView reports a finished page. The event carries no
            // URL, so listeners cannot tell which page loaded.
            view.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView v, String url) {
                    EventBusProvider.bus.post(new MobileMenu.LoadHtmlEvent());
                }
            });
        }

        /**
         * Loads into the same WebView, replacing the page shown.
         */
        public void loadUrl(String url) {
            view.loadUrl(url);
        }
    }
}
