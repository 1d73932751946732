/*
 * Lets JavaScript open a file in the QbSdk file reader on the current activity, and close it
 * again. The constructor applies QbSdk loader settings. openFileReader posts the open call to the
 * UI thread, closes the reader if its status string is not one of two success values, and passes
 * that string back through the callback.
 */
package com.eltafen.x5filereader;

import android.app.Activity;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.ValueCallback;

import java.util.HashMap;

public class RNFileReaderModule extends ReactContextBaseJavaModule {

    /**
     * Settings are applied here so they are in place before either React method calls QbSdk.
     */
    public RNFileReaderModule(ReactApplicationContext reactContext) {
        super(reactContext);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        QbSdk.initTbsSettings(map);
    }

    @ReactMethod
    public void openFileReader(final String filePath, final Callback callback) {
        // With no current activity nothing opens and the callback is never invoked.
        final Activity activity = this.getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    QbSdk.openFileReader(activity, filePath, null, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            // Any other status, such as an error message, closes the reader before
                            // being reported.
                            if (!s.equals("open success") && !s.equals("fileReaderOpened")) {
                                QbSdk.closeFileReader(activity);
                            }
                            // Any exception from invoking the callback is ignored, for example
                            // when a React Native callback is invoked a second time.
                            try {
                                callback.invoke(s);
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            });
        }
    }

    @ReactMethod
    public void closeFileReader() {
        // Unlike openFileReader, this calls QbSdk on the calling thread, not the UI thread.
        final Activity activity = this.getCurrentActivity();
        if (activity != null) {
            QbSdk.closeFileReader(activity);
        }
    }

    @Override
    public String getName() {
        // JavaScript looks the module up under this name in NativeModules.
        return "RNFileReaderModule";
    }
}
