/*
 * Exposes the app's Walle packaging channel to React Native under the name "ChannelModule" through
 * a single callback method.
 */
package com.selnolia.workflow.channal;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.meituan.android.walle.WalleChannelReader;

public class ChannelModule extends ReactContextBaseJavaModule {
    public ChannelModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "ChannelModule";
    }

    @ReactMethod
    public void getChannel(Callback callback) {
        // With a null callback nothing is read and nothing is returned.
        if (callback != null) {
            String channel = WalleChannelReader.getChannel(getReactApplicationContext());
            // A null channel, meaning none is found in the package, is sent as an empty string so
            // the JavaScript side always receives a string.
            if (channel==null){
                callback.invoke("");
            }else {
                callback.invoke(channel);
            }
        }
    }
}
