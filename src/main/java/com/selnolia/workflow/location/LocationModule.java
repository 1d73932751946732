/*
 * Lets JS start a location service and hear about location updates. The constructor registers a
 * receiver for the "location_information_activity" broadcast, and invalidate unregisters it. Each
 * matching broadcast becomes a "location_information" event, emitted through a device event
 * emitter that is fetched once and cached.
 */
package com.selnolia.workflow.location;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.selnolia.workflow.service.LocationService;

public class LocationModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;
    /**
     * Stays null until the first broadcast arrives; getDeviceEventEmitter fills it.
     */
    private DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter;

    /**
     * Registered once per module instance, in the constructor, and unregistered in invalidate.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("location_information_activity")) {
                // Both the event name and its payload are the fixed string; JS learns only that an
                // update happened.
                getDeviceEventEmitter().emit("location_information", "location_information");
            }
        }
    };

    public LocationModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("location_information_activity");
        reactContext.registerReceiver(broadcastReceiver, intentFilter);
    }

    //获取发送消息的对象
    private DeviceEventManagerModule.RCTDeviceEventEmitter getDeviceEventEmitter() {
        if (eventEmitter == null) {
            eventEmitter = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        }
        return eventEmitter;
    }

    @ReactMethod
    public void startService() {
        // With no current Activity the service is not started, and JS gets no result either way.
        Activity activity = getCurrentActivity();
        if (activity != null) {
            Intent it = new Intent(activity, LocationService.class);
            // From API 26 the service is started with startForegroundService, and Android then
            // requires it to call startForeground shortly after.
            if (Build.VERSION.SDK_INT >= 26) {
                activity.startForegroundService(it);
            } else {
                activity.startService(it);
            }
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // This undoes the registration made in the constructor; the receiver is registered once
        // per module instance.
        reactContext.unregisterReceiver(broadcastReceiver);
    }

    @Override
    public String getName() {
        return "LocationGPS";
    }
}
