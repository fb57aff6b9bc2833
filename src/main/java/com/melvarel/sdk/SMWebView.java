package com.melvarel.sdk;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view of the SDK's messages.
 */
class SMWebView extends WebView {

    SMWebView(Context context) {
        super(context);
    }

    void loadImage(String url) {
        loadUrl(url);
    }
}
