/*
 * Gives JS the router MAC address through a callback, taken from
 * TerminalUtil.INSTANCE.getRouteMac.
 */
package com.selnolia.workflow.mac;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class NetworkInfoModule extends ReactContextBaseJavaModule {
    public NetworkInfoModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void getWifiMacAddress(Callback callback) {
        // A null callback skips the lookup. Otherwise getRouteMac's result is passed on unchanged.
        if(callback != null){
            String macAddress = TerminalUtil.INSTANCE.getRouteMac(getReactApplicationContext());
            callback.invoke(macAddress);
        }
    }

    @Override
    public String getName() {
        return "NetworkInfoManager";
    }
}
