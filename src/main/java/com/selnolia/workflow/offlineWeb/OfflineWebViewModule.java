/*
 * Hands a JSON string from JS to the OfflinePackageManager singleton. JS sees the module as
 * "OfflineWebViewPackage".
 */
package com.selnolia.workflow.offlineWeb;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.ph.lib.offline.web.OfflinePackageManager;

public class OfflineWebViewModule extends ReactContextBaseJavaModule {
    public OfflineWebViewModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void loadOfflineWebPackage(String json) {

        // Nothing is parsed or checked here, and JS gets no result back.
        OfflinePackageManager.getInstance().update(json);
    }

    @Override
    public String getName() {
        return "OfflineWebViewPackage";
    }
}
