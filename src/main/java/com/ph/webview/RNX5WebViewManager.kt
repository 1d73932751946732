/*
 * Exposes a WebView to React Native as the RNX5WebView component, loading inline HTML or a URL
 * from the source prop. A page calls window.ReactNativeWebView.postMessage, and Bridge wraps each
 * message in a TopMessageEvent that reaches the JS onMessage prop through the direct event mapping
 * below.
 */
package com.ph.webview

import android.webkit.JavascriptInterface
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.annotations.ReactProp
import com.ph.webview.events.TopMessageEvent
import com.tencent.smtt.sdk.WebView

class RNX5WebViewManager(private val reactContext: ReactApplicationContext) : SimpleViewManager<WebView>() {
    companion object {
        const val BRIDGE_NAME = "ReactNativeWebView"
    }

    override fun getName(): String = "RNX5WebView"

    override fun createViewInstance(context: ThemedReactContext): WebView {
        val webView = WebView(context)
        webView.settings.javaScriptEnabled = true
        // JavaScript has to be enabled for the page to call the injected bridge object at all.
        webView.addJavascriptInterface(Bridge(context, webView), BRIDGE_NAME)
        return webView
    }

    @ReactProp(name = "source")
    fun setSource(view: WebView, source: ReadableMap?) {
        if (source == null) return
        // html takes precedence over uri when both keys are present, and a source with neither key
        // loads nothing.
        if (source.hasKey("html")) {
            view.loadDataWithBaseURL(source.getString("baseUrl"), source.getString("html"), "text/html", "UTF-8", null)
        } else if (source.hasKey("uri")) {
            view.loadUrl(source.getString("uri"))
        }
    }

    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> =
        MapBuilder.of(TopMessageEvent.EVENT_NAME, MapBuilder.of("registrationName", "onMessage"))

    class Bridge(private val context: ThemedReactContext, private val webView: WebView) {
        @JavascriptInterface
        fun postMessage(message: String) {
            val data = Arguments.createMap()
            data.putString("data", message)
            // When no dispatcher is found for the view's tag, the message is dropped without
            // notice.
            UIManagerHelper.getEventDispatcherForReactTag(context, webView.id)
                ?.dispatchEvent(TopMessageEvent(webView.id, data))
        }
    }
}
