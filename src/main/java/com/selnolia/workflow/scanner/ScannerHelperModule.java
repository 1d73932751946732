/*
 * Exposes ScannerHelper.setPendingScanRect to JS. It converts a rect in density-independent pixels
 * into device pixels and stages it in RNScannerViewManager for the next scanner view. The promise
 * resolves once the rect is staged, so JS can await it before mounting the view.
 */
package com.selnolia.workflow.scanner;

import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class ScannerHelperModule extends ReactContextBaseJavaModule {
    public ScannerHelperModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return "ScannerHelper";
    }

    @ReactMethod
    public void setPendingScanRect(double left, double top, double right, double bottom, Promise promise) {
        try {
            DisplayMetrics displayMetrics = getReactApplicationContext().getResources().getDisplayMetrics();
            float density = displayMetrics.density;

            // Each value is rounded by adding 0.5 before truncating. For example, left 10 at
            // density 2.75 gives 27.5 + 0.5 = 28.0, so 28.
            int l = (int) (left * density + 0.5f);
            int t = (int) (top * density + 0.5f);
            int r = (int) (right * density + 0.5f);
            int b = (int) (bottom * density + 0.5f);

            RNScannerViewManager.setPendingRect(l, t, r, b);
            promise.resolve(null);
        } catch (Throwable e) {
            // Any failure rejects with HW_SCAN_SET_RECT_FAILED and leaves the previously staged
            // rect in place.
            promise.reject("HW_SCAN_SET_RECT_FAILED", e);
        }
    }
}
