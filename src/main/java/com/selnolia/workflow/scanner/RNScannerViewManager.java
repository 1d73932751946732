/*
 * Registers the scanner view with React Native as RNScannerView, exporting its two direct events
 * and two commands. A scan rect staged by ScannerHelperModule is held in a static field and read
 * by each new RNScannerView in its constructor. Dropping a view instance tears down its scanner.
 */
package com.selnolia.workflow.scanner;

import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.selnolia.workflow.utils.LogUtil;

import java.util.Map;

@ReactModule(name = RNScannerViewManager.REACT_CLASS)
public class RNScannerViewManager extends SimpleViewManager<RNScannerView> {
    public static final String REACT_CLASS = "RNScannerView";
    private static String TAG = "PHScan";

    /**
     * 由 JS 在 mount 之前通过 setPendingScanRect 写入，
     * 创建 RNScannerView 时读取作为 RemoteView 的 boundingBox
     */
    private static Rect pendingBoundingBox;

    /**
     * Replaces the staged rect with a new one in device pixels; the last call before a view is
     * created wins.
     */
    public static void setPendingRect(int left, int top, int right, int bottom) {
        LogUtil.logd(TAG, "setPendingRect");
        pendingBoundingBox = new Rect(left, top, right, bottom);
    }

    /**
     * Returns the staged rect without clearing it, so each later view reuses it until JS stages
     * another. Returns null if nothing was ever staged.
     */
    static Rect consumePendingRect() {
        LogUtil.logd(TAG, "consumePendingRect");
        return pendingBoundingBox;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected RNScannerView createViewInstance(ThemedReactContext reactContext) {
        return new RNScannerView(reactContext);
    }

    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Each event name is also its registrationName, so JS receives the events through the
        // props onScanResult and onScanError.
        return MapBuilder.builder()
                .put(
                        ScanResultEvent.EVENT_NAME,
                        MapBuilder.of("registrationName", ScanResultEvent.EVENT_NAME)
                )
                .put(
                        ScanErrorEvent.EVENT_NAME,
                        MapBuilder.of("registrationName", ScanErrorEvent.EVENT_NAME)
                )
                .build();
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // JS sends commands by these numeric ids, and they arrive in receiveCommand as strings.
        return MapBuilder.of(
                "scanPause", 1,
                "scanResume", 2
        );
    }

    @Override
    public void receiveCommand(
            @NonNull RNScannerView view,
            String commandId,
            @Nullable ReadableArray args
    ) {
        // For example, scanPause sent from JS arrives as "1" and calls view.scanPause(). Unknown
        // ids are ignored.
        switch (commandId) {
            case "1":
                view.scanPause();
                break;
            case "2":
                view.scanResume();
                break;
        }
    }

    @Override
    public void onDropViewInstance(@NonNull RNScannerView view) {
        super.onDropViewInstance(view);
        // Releases the scanner when React drops the view; the later call from onDetachedFromWindow
        // then finds nothing left to release.
        view.destroyScanning();
    }
}
