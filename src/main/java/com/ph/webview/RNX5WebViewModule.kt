/*
 * Native module registered as RNX5WebView, with no methods callable from JS.
 */
package com.ph.webview

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class RNX5WebViewModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "RNX5WebView"
}
