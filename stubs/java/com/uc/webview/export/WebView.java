/*
 * Stand-in for the UC U4 web core, which no registry serves: its web view, here the platform's.
 */
package com.uc.webview.export;

import android.content.Context;

public class WebView extends android.webkit.WebView {
    public WebView(Context context) {
        super(context);
    }
}
