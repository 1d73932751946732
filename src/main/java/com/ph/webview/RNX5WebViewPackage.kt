/*
 * Registers one view manager and one native module with React Native, each built fresh from the
 * given application context on every call.
 */
package com.ph.webview

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

class RNX5WebViewPackage : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext): List<RNX5WebViewManager> {
        return listOf(RNX5WebViewManager(reactContext))
    }

    override fun createNativeModules(reactContext: ReactApplicationContext): List<RNX5WebViewModule> {
        return listOf(RNX5WebViewModule(reactContext))
    }
}
