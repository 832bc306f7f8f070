package com.sytalia.util.web;

import android.content.Context;
import android.webkit.WebView;

/**
 * WebView for ad pages: their video plays without a tap, and their scripts may keep state.
 */
public class AdWebView extends WebView {
    public AdWebView(Context context) {
        super(context);
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        getSettings().setDomStorageEnabled(true);
    }
}
