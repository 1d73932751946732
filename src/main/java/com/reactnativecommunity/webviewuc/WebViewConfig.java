/*
 * Single-method hook for applying configuration to a UC WebView instance.
 */
package com.reactnativecommunity.webviewuc;

import com.uc.webview.export.WebView;

public interface WebViewConfig {
    public void configWebView(WebView webview);
}
